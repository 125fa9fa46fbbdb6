// Stand-in for the Baidu map SDK's MKMapStatus: a zoom level and a centre; a zoom of 0 or a
// null centre leaves that part of the map as it is.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKMapStatus {
    public float zoom;
    public GeoPoint targetGeo;
}
