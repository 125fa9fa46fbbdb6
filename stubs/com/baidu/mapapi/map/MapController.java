// Stand-in for the Baidu map SDK's MapController: it moves and zooms its map view at once; an
// animated change tells the view's listener when it is done.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setStatus(point, 0);
    }

    public void setZoom(float zoom) {
        mMapView.setStatus(null, zoom);
    }

    public void animateTo(GeoPoint point) {
        mMapView.setStatus(point, 0);
    }

    public void setMapStatusWithAnimation(MKMapStatus status) {
        mMapView.setStatus(status.targetGeo, status.zoom);
        mMapView.postAnimationFinish();
    }
}
