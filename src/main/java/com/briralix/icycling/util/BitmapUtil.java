package com.briralix.icycling.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;

public class BitmapUtil
{
    /** The largest size a preview is decoded to; a thumbnail is decoded to a quarter of it. */
    private static final int PREVIEW_WIDTH = 480;
    private static final int PREVIEW_HEIGHT = 800;

    /**
     * Decodes an image file scaled down by a power of two to fit a preview, or a thumbnail when
     * asked. Returns null for a missing path or file, or one that does not decode.
     */
    public static Bitmap getSmallBitmap(String filePath, boolean isThumbnail)
    {
        if (StrUtils.isEmpty(filePath) || !new File(filePath).isFile())
        {
            return null;
        }
        int reqWidth = isThumbnail ? PREVIEW_WIDTH / 4 : PREVIEW_WIDTH;
        int reqHeight = isThumbnail ? PREVIEW_HEIGHT / 4 : PREVIEW_HEIGHT;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
        {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                || options.outHeight / (sampleSize * 2) >= reqHeight)
        {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Draws the view into a new bitmap. A view not laid out yet is measured at its wanted size
     * first; one with no size gives null.
     */
    public static Bitmap getBitmapFromView(View view)
    {
        if (view == null)
        {
            return null;
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
        {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
        {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The map snapshot with the parameter strip under it.
     */
    public static Bitmap routeShotCutBitmap(Bitmap mapBitmap, Bitmap parameterBitmap)
    {
        return componentBitmap(mapBitmap, parameterBitmap);
    }

    /**
     * A new bitmap holding the first bitmap with the second one placed under it; a missing one
     * gives the other.
     */
    public static Bitmap componentBitmap(Bitmap first, Bitmap second)
    {
        if (first == null || second == null)
        {
            return first == null ? second : first;
        }
        Bitmap result = Bitmap.createBitmap(Math.max(first.getWidth(), second.getWidth()),
                first.getHeight() + second.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, 0, first.getHeight(), null);
        return result;
    }

    /**
     * A new bitmap holding the first bitmap with the logo drawn over its bottom right corner.
     */
    public static Bitmap mergeBitmap(Bitmap first, Bitmap logo)
    {
        if (first == null)
        {
            return null;
        }
        Bitmap result = first.copy(Bitmap.Config.ARGB_8888, true);
        if (logo != null)
        {
            new Canvas(result).drawBitmap(logo, result.getWidth() - logo.getWidth(),
                    result.getHeight() - logo.getHeight(), null);
        }
        return result;
    }
}
