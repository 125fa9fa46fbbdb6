/*
 * Checks how the map screen draws a stored ride with six points saved along a line and a rest
 * covering one of them. The test then reads the distance label, the map centre and zoom, and the
 * two overlays. The map's target must sit at the middle of the points' bounding box. The zoom must
 * equal what the map view itself computes for that box, so the check holds whatever zoom scale the
 * map uses.
 */
package com.briralix.icycling.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briralix.icycling.AppTest;
import com.briralix.icycling.R;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteLocation;
import com.briralix.icycling.model.RouteRecord;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.StrUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapActivityTest extends AppTest {

    @Test
    public void showsAStoredRideSplitAtItsRestFittedToItsBounds() {
        // One hour ago, so all six point times, up to five minutes later, are in the past.
        long start = System.currentTimeMillis() - 3600 * 1000L;
        Route route = saveRoute(new Date(start), 1.2, 600, 20);
        List<RouteLocation> points = new ArrayList<RouteLocation>();
        for (int i = 0; i < 6; i++) {
            RouteLocation point = new RouteLocation();
            point.setLocationId(StrUtils.uuid());
            point.setRouteId(route.getRouteId());
            // Points run from 39.900 to 39.910 latitude and from 116.400 to 116.405 longitude, one
            // minute apart.
            point.setLatitude(39.90 + i * 0.002);
            point.setLongitude(116.40 + i * 0.001);
            point.setArrivedTime(StrUtils.dateToString(new Date(start + i * 60000L)));
            points.add(point);
        }
        DbUtils.getInstance().addPoints(points);
        // a rest over the third point splits the track in two
        RouteRecord rest = new RouteRecord();
        rest.setRouteId(route.getRouteId());
        // From 110 s to 130 s after the start: of the points at 0, 60, 120, 180, 240 and 300 s,
        // only the one at 120 s falls inside.
        rest.setArrivedTime(StrUtils.dateToString(new Date(start + 110000L)));
        rest.setLeaveTime(StrUtils.dateToString(new Date(start + 130000L)));
        DbUtils.getInstance().addRouteRecord(rest);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.ROUTE, DbUtils.getInstance().getRoute(route.getRouteId()));
        MapActivity map = launch(MapActivity.class, intent);
        idle();

        assertEquals("1.2 公里", text(map, R.id.tv_home_ride_map_distance));
        MapView mapView = (MapView) map.findViewById(R.id.mv_home_map);
        MKMapStatus status = mapView.getMapStatus();
        // Centre of the box: (39.900 + 39.910) / 2 = 39.905 and (116.400 + 116.405) / 2 =
        // 116.4025, in microdegrees 39905000 and 116402500.
        assertEquals(new GeoPoint(39905000, 116402500).getLatitudeE6(), status.targetGeo.getLatitudeE6());
        assertEquals(116402500, status.targetGeo.getLongitudeE6());
        // The zoom is checked against the map's own fit of the box's north-west and south-east
        // corners.
        assertEquals(mapView.getZoomToBound(new GeoPoint(39910000, 116400000),
                new GeoPoint(39900000, 116405000)), status.zoom, 0.001);
        // Lines must be the first overlay and markers the second, so overlay order is part of what
        // is checked.
        GraphicsOverlay lines = (GraphicsOverlay) mapView.getOverlays().get(0);
        ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(1);
        assertEquals(3, lines.getAllGraphics().size());
        // start, end, and both ends of the gap
        assertEquals(4, markers.getAllItem().size());
    }
}
