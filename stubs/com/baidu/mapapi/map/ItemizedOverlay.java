// Stand-in for the Baidu map SDK's ItemizedOverlay: it holds markers and draws each with the
// overlay's drawable, centred on its point.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable marker, MapView mapView) {
        mMarker = marker;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public ArrayList<Item> getAllItem() {
        return mItems;
    }

    public Item getItem(int index) {
        return mItems.get(index);
    }

    /** The item is held by reference, so its new point shows at the next refresh. */
    public boolean updateItem(Item item) {
        return mItems.contains(item);
    }

    public boolean removeAll() {
        mItems.clear();
        return true;
    }

    protected boolean onTap(int index) {
        return false;
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }

    @Override
    void draw(Canvas canvas, Projection projection) {
        if (mMarker == null) {
            return;
        }
        int halfWidth = mMarker.getIntrinsicWidth() / 2;
        int halfHeight = mMarker.getIntrinsicHeight() / 2;
        for (Item item : mItems) {
            Point point = projection.toPixels(item.getPoint(), null);
            mMarker.setBounds(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth,
                    point.y + halfHeight);
            mMarker.draw(canvas);
        }
    }
}
