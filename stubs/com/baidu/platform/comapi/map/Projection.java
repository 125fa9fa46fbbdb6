// Stand-in for the Baidu map SDK's Projection: from a geographic point to the map view's pixels.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {
    /** Fills out, or a new Point when out is null, and returns it. */
    Point toPixels(GeoPoint point, Point out);
}
