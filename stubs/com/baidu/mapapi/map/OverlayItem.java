// Stand-in for the Baidu map SDK's OverlayItem: one marker at a point.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
    private GeoPoint mPoint;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public void setGeoPoint(GeoPoint point) {
        mPoint = point;
    }

    /** Kept as given; this stand-in draws every marker centred on its point. */
    public void setAnchor(int anchor) {
    }
}
