// Stand-in for the Baidu map SDK's Overlay: something the map view draws over the map.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.map.Projection;

public class Overlay {
    void draw(Canvas canvas, Projection projection) {
    }
}
