/*
 * Turns views into saved JPEG screenshots and draws filled circles whose size follows a value.
 * Each screenshot method renders into a Bitmap and hands it to FileUtils.storeImageByCamera under
 * a random uuid name with a .jpg suffix. It then reads the saved full path from index 1 of the
 * returned list. The drawing-cache variants recycle every bitmap they touch once it is saved.
 */
package com.briralix.icycling.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ImageUtils
{
    /**
     * Measures with UNSPECIFIED specs so the view takes the size it wants, then lays it out at
     * that size before drawing, because draw works within the laid-out bounds. The result is a
     * one-element list holding the saved path.
     */
    public static List<Object> screenShot(View view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.draw(canvas);

        List<String> fileList = FileUtils.storeImageByCamera(bitmap, StrUtils.uuid() + ".jpg");

        List<Object> list = new ArrayList<Object>();
        list.add(fileList.get(1));
        return list;
    }

    public static String screenShotPath(View view)
    {

        // Takes the view's drawing cache as the source; after saving, the cache is destroyed and
        // the bitmap recycled, so the bitmap must not be used past this method.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        List<String> fileList = FileUtils.storeImageByCamera(bitmap,
                StrUtils.uuid() + ".jpg");
        // destroy view bitmap
        view.destroyDrawingCache();
        // release bitmap
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
        return fileList.get(1);
    }

    /**
     * Combines mapBg's drawing cache with runInfoBm through BitmapUtil.componentBitmap, then
     * passes that result and the Logo cache to BitmapUtil.mergeBitmap before saving.
     */
    public static String screenShot(View mapBg, Bitmap runInfoBm,
            View Logo)
    {
        mapBg.setDrawingCacheEnabled(true);
        mapBg.buildDrawingCache();
        Bitmap bigBitmap = mapBg.getDrawingCache();
        bigBitmap = BitmapUtil.componentBitmap(bigBitmap, runInfoBm);
        Logo.setDrawingCacheEnabled(true);
        Logo.buildDrawingCache();
        Bitmap logoBitmap = Logo.getDrawingCache();
        Bitmap mergeBitmap = BitmapUtil.mergeBitmap(bigBitmap,
                logoBitmap);

        List<String> fileList = FileUtils.storeImageByCamera(mergeBitmap,
                StrUtils.uuid() + ".jpg");
        // destroy view bitmap
        mapBg.destroyDrawingCache();
        Logo.destroyDrawingCache();
        // release bitmap
        if (bigBitmap != null && !bigBitmap.isRecycled())
        {
            bigBitmap.recycle();
        }

        if (logoBitmap != null && !logoBitmap.isRecycled())
        {
            logoBitmap.recycle();
        }

        // runInfoBm comes from the caller but is recycled here, so the caller must not draw it
        // after this call.
        if (runInfoBm != null && !runInfoBm.isRecycled())
        {
            runInfoBm.recycle();
        }

        if (mergeBitmap != null && !mergeBitmap.isRecycled())
        {
            mergeBitmap.recycle();
        }

        return fileList.get(1);
    }

    /**
     * Diameter grows linearly from 20 px for speeds below 10 to 80 px from speed 60 on. For
     * example, speed 35 gives 20 + 25 × 1.2 = 50. Both ends match the middle formula, so the size
     * never jumps.
     */
    public static Bitmap getRecordPoint(double speed)
    {
        Bitmap bitValue = null;
        int diameter = 0;
        if (speed < 10)
        {
            diameter = 20;
        } else if (speed < 60)
        {
            diameter = (int) (20 + (speed - 10) * 1.2);
        } else
        {
            diameter = 80;
        }

        try
        {
            // creat some bitmaps
            bitValue = Bitmap.createBitmap(diameter, diameter,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitValue);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(245, 197, 29));
            canvas.drawCircle(diameter / 2f, diameter / 2f,
                    diameter / 2f, paint);
        } catch (Exception exc)
        {
            // Any exception while building the bitmap yields null instead.
            bitValue = null;
        }
        return bitValue;
    }

    /**
     * Draws the same kind of circle with a diameter of 8 below 10, 44 from 60 on, and 8 + (value −
     * 10) × 0.72 in between. For example, 35 gives 8 + 18 = 26, and both ends again meet the
     * middle formula.
     */
    public static Bitmap getWeekAddUpPoint(double addValue)
    {
        Bitmap bitValue = null;
        int diameter = 0;
        if (addValue < 10)
        {
            diameter = 8;
        } else if (addValue < 60)
        {
            diameter = (int) (8 + (addValue - 10) * 0.72);
        } else
        {
            diameter = 44;
        }

        try
        {
            // creat some bitmaps
            bitValue = Bitmap.createBitmap(diameter, diameter,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitValue);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(245, 197, 29));
            canvas.drawCircle(diameter / 2f, diameter / 2f,
                    diameter / 2f, paint);
        } catch (Exception exc)
        {
            // Any exception while building the bitmap yields null instead.
            bitValue = null;
        }
        return bitValue;
    }
}
