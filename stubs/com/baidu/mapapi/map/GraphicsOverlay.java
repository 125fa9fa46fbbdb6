// Stand-in for the Baidu map SDK's GraphicsOverlay: it holds graphics and draws each polyline.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the polyline points of each graphic are drawn here, as straight stroked segments, while the
 * Baidu SDK's graphics overlay also draws points, circles and polygons.
 */
public class GraphicsOverlay extends Overlay {
    private final List<Graphic> mGraphics = new ArrayList<Graphic>();

    public GraphicsOverlay(MapView mapView) {
    }

    /** Adds a graphic and returns its index. */
    public long setData(Graphic graphic) {
        mGraphics.add(graphic);
        return mGraphics.size() - 1;
    }

    public List<Graphic> getAllGraphics() {
        return mGraphics;
    }

    public void removeAll() {
        mGraphics.clear();
    }

    @Override
    void draw(Canvas canvas, Projection projection) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        for (Graphic graphic : mGraphics) {
            if (graphic.mSymbol.mLineColor != null) {
                paint.setColor(graphic.mSymbol.mLineColor.toArgb());
            }
            paint.setStrokeWidth(graphic.mSymbol.mLineWidth);
            GeoPoint[] points = graphic.mGeometry.mPoints;
            for (int i = 1; i < points.length; i++) {
                Point from = projection.toPixels(points[i - 1], null);
                Point to = projection.toPixels(points[i], null);
                canvas.drawLine(from.x, from.y, to.x, to.y, paint);
            }
        }
    }
}
