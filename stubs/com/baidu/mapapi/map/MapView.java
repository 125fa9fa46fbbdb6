// Stand-in for the Baidu map SDK's MapView (a renderer, not served here). It shows no map tiles:
// it paints a plain background and draws the lines and markers of its overlays through a plain
// linear projection of its centre and zoom onto its pixels. Listener calls come from the main
// looper, as the real view's do.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;

    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MKMapViewListener mListener;
    private boolean mLoaded;
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private float mZoom = 12;

    private final Projection mProjection = new Projection() {
        @Override
        public Point toPixels(GeoPoint point, Point out) {
            Point result = out == null ? new Point() : out;
            double perPixel = degreesE6PerPixel();
            result.x = (int) Math.round(getWidth() / 2.0
                    + (point.getLongitudeE6() - mCenter.getLongitudeE6()) / perPixel);
            result.y = (int) Math.round(getHeight() / 2.0
                    - (point.getLatitudeE6() - mCenter.getLatitudeE6()) / perPixel);
            return result;
        }
    };

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public void refresh() {
        postInvalidate();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
        mOverlays.clear();
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    /** onMapLoadFinish follows once the view has been laid out. */
    public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
        mListener = listener;
        if (getWidth() > 0 && getHeight() > 0) {
            postLoadFinish();
        }
    }

    public MKMapStatus getMapStatus() {
        MKMapStatus status = new MKMapStatus();
        status.zoom = mZoom;
        status.targetGeo = new GeoPoint(mCenter.getLatitudeE6(), mCenter.getLongitudeE6());
        return status;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(mCenter.getLatitudeE6(), mCenter.getLongitudeE6());
    }

    public int getLatitudeSpan() {
        return (int) (getHeight() * degreesE6PerPixel());
    }

    public int getLongitudeSpan() {
        return (int) (getWidth() * degreesE6PerPixel());
    }

    /** The highest zoom at which the box of the two corners fits in this view. */
    public float getZoomToBound(GeoPoint corner1, GeoPoint corner2) {
        return getZoomToBound(corner1, corner2, getWidth(), getHeight());
    }

    /** The highest zoom at which the box of the two corners fits in width by height pixels. */
    public float getZoomToBound(GeoPoint corner1, GeoPoint corner2, int width, int height) {
        double latSpan = Math.abs(corner1.getLatitudeE6() - corner2.getLatitudeE6());
        double lonSpan = Math.abs(corner1.getLongitudeE6() - corner2.getLongitudeE6());
        double perPixel = Math.max(latSpan / Math.max(1, height), lonSpan / Math.max(1, width));
        if (perPixel == 0) {
            return MAX_ZOOM;
        }
        float zoom = (float) Math.floor(Math.log(360e6 / 256 / perPixel) / Math.log(2));
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Hands onGetCurrentMap a bitmap of what this view shows now. */
    public void getCurrentMap() {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetCurrentMap(bitmap);
                }
            }
        });
    }

    void setStatus(GeoPoint center, float zoom) {
        if (center != null) {
            mCenter = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
        }
        if (zoom > 0) {
            mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        }
        postInvalidate();
    }

    void postAnimationFinish() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onMapAnimationFinish();
                }
            }
        });
    }

    private void postLoadFinish() {
        mLoaded = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onMapLoadFinish();
                }
            }
        });
    }

    /** Millionths of a degree per pixel: the whole world is 256 pixels wide at zoom 0. */
    private double degreesE6PerPixel() {
        return 360e6 / (256 * Math.pow(2, mZoom));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mLoaded && mListener != null && right > left && bottom > top) {
            postLoadFinish();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 236, 224));
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, mProjection);
        }
    }
}
