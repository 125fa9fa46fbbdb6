/*
 * Shows a saved ride route, passed in the launching intent, on a map with text for distance, time
 * and average speed. onCreate loads the route's stored locations and stop records, drops points
 * that fall inside a stop, and computes a bounding box and center; once the map loads, the
 * listener zooms to that box. Every redraw goes through getDrawLineList, which projects the valid
 * points to screen pixels and returns two-point segments. After moves and animations, the line and
 * marker overlays are emptied and refilled from that list; onPause clears them and onResume
 * refills them through setMap.
 */
package com.briralix.icycling.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.R;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteLocation;
import com.briralix.icycling.model.RouteRecord;
import com.briralix.icycling.model.RouteRecordType;
import com.briralix.icycling.service.TrackLocationManager;
import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.IcyclingImageButton;
import com.briralix.icycling.widget.IcyclingTextView;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends BaseActivity {

    /**
     * Key of the Serializable Route extra read in onCreate; without it the activity sets nothing
     * up.
     */
    public static final String ROUTE = "route";

    /**
     * Created in initMapView and used by every overlay and lifecycle method; set to null in
     * onDestroy.
     */
    private MapView mMap = null;
    /**
     * Holds the route segments; it is emptied and refilled on each redraw.
     */
    private LineOverlay mLineOverlay = null;
    /**
     * Holds markers for the route start and end and for each place where the drawn chain of
     * segments breaks.
     */
    private PointOverlay mPointOverlay = null;

    private ImageView mMapLeftSwitchImageView;
    private IcyclingTextView mMapDistanceIcyclingTextView;
    private IcyclingTextView mMapTimeIcyclingTextView;
    private IcyclingTextView mMapSpeedIcyclingTextView;
    private IcyclingImageButton mMyLocationButton;

    /**
     * After initData, holds the largest valid latitude and smallest valid longitude in
     * micro-degrees; with mPtRTPoint it spans the box used to pick the zoom.
     */
    private GeoPoint mPtLBPoint = null;
    /**
     * After initData, holds the smallest valid latitude and largest valid longitude in
     * micro-degrees.
     */
    private GeoPoint mPtRTPoint = null;
    /**
     * Midpoint of the two corners, or the last known device fix when no point passed the filter;
     * stays null if the route has no stored or cached points.
     */
    private GeoPoint mCenterGeoPoint = null;

    /** Get ride route information */
    private List<RouteLocation> mLocationList;
    /**
     * Stop intervals of the route; a location whose time falls in any arrival-to-leave interval is
     * left out of both the bounds and the lines.
     */
    private List<RouteRecord> mRecordList;
    private Route mRoute;

    /**
     * Draws each route segment as its own polyline graphic, all sharing one symbol.
     */
    class LineOverlay extends GraphicsOverlay {
        Symbol lineSymbol = new Symbol();

        public LineOverlay(final MapView mapView) {
            super(mapView);
            // One opaque line color, width 5, is shared by every graphic this overlay adds.
            Symbol.Color color = lineSymbol.new Color();
            color.red = 107;
            color.green = 100;
            color.blue = 255;
            color.alpha = 0xFF;
            lineSymbol.setLineSymbol(color, 5);
        }

        /**
         * Adds one two-point polyline. A null end is skipped, and so are two ends at zero distance
         * from each other, so repeated fixes at one spot add nothing.
         */
        public void addLine(GeoPoint startPoint, GeoPoint endPoint) {
            if (startPoint == null || endPoint == null
                    || checkValidate(startPoint, endPoint)) {
                return;
            }
            GeoPoint[] linePoints = new GeoPoint[] {startPoint, endPoint};
            Geometry lineGeometry = new Geometry();
            lineGeometry.setPolyLine(linePoints);

            Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
            this.setData(lineGraphic);
        }

        /**
         * Returns true when the two points are exactly zero distance apart, which addLine treats
         * as a reason to skip.
         */
        private Boolean checkValidate(GeoPoint startPoint, GeoPoint endPoint) {
            return DistanceUtil.getDistance(startPoint, endPoint) == 0.0;
        }
    }

    /**
     * Marker overlay that uses the same drawable for every item.
     */
    class PointOverlay extends ItemizedOverlay<OverlayItem> {

        public PointOverlay(Drawable marker, MapView mapView) {
            super(marker, mapView);
        }

        /**
         * Consumes a tap on a marker by returning true; it only prints the item index.
         */
        @Override
        protected boolean onTap(int index) {
            System.out.println("item onTap: " + index);
            return true;
        }

        /**
         * Lets the base class handle a tap on the map, then returns false so the tap is not
         * reported as consumed.
         */
        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            super.onTap(pt, mapView);
            return false;
        }

        /**
         * Adds a marker with empty title and snippet at the point; a null point is ignored, which
         * matters because mCenterGeoPoint can be null.
         */
        public void setPoint(GeoPoint point) {
            if (point != null) {
                OverlayItem item = new OverlayItem(point, "", "");
                item.setAnchor(1);
                addItem(item);
            }
        }
    }

    /**
     * Setup runs only for a non-null Route extra. initData must run before initView, which reads
     * the route totals, and before initMapView, whose listener uses the bounds and center computed
     * from the data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_home_map);

        if (getIntent() != null && getIntent().getExtras() != null) {
            mRoute = (Route) getIntent().getExtras().getSerializable(ROUTE);
            if (mRoute != null) {
                initData(mRoute);
                initActionBar();
                initView();
                initMapView();
            }
        }
    }

    /**
     * Empties both overlays before pausing the map, so the setMap call in onResume does not stack
     * a second copy of markers and lines.
     */
    @Override
    public void onPause() {
        clearMap();
        mMap.onPause();
        // The shared map manager is stopped while this screen is paused and started again in
        // onResume.
        if (IcyclingApplication.getInstance().mBMapManager != null) {
            IcyclingApplication.getInstance().mBMapManager.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mMap.onResume();
        if (IcyclingApplication.getInstance().mBMapManager != null) {
            IcyclingApplication.getInstance().mBMapManager.start();
        }
        super.onResume();
        // Runs after the map has resumed, so the overlays are refilled for the current view.
        setMap();
    }

    /**
     * Releases the map and drops the overlay references, which hold on to the map view.
     */
    @Override
    public void onDestroy() {
        mMap.destroy();
        mMap = null;
        mLineOverlay = null;
        mPointOverlay = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button enabled in initActionBar closes this screen; the event still goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets background, logo and a custom title view; the title text goes into the text view of
     * that custom layout.
     */
    private void initActionBar() {
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.img_bar));
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setCustomView(R.layout.view_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar()
                .getCustomView().findViewById(R.id.tv_action_bar_title);
        titleTextView.setText(getResources()
                .getString(R.string.preview_map));
    }

    /**
     * The left switch and my-location button are hidden on this screen. Distance and average speed
     * are formatted by StrUtils with a unit string appended, and time goes through
     * StrUtils.getTime.
     */
    private void initView() {
        mMapLeftSwitchImageView = (ImageView) findViewById(R.id.iv_home_map_left_switch);

        mMapDistanceIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_home_ride_map_distance);
        mMapTimeIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_home_ride_map_time);
        mMapSpeedIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_home_ride_map_speed);

        mMyLocationButton = (IcyclingImageButton) findViewById(R.id.tv_home_ride_map_location);

        mMapLeftSwitchImageView.setVisibility(View.GONE);
        mMyLocationButton.setVisibility(View.GONE);

        mMapDistanceIcyclingTextView.setText(StrUtils.doubleToString3(
                mRoute.getTotalDistance())
                + " "
                + getResources().getString(R.string.km));
        mMapTimeIcyclingTextView.setText(StrUtils.getTime(mRoute
                .getTotalTime()));
        mMapSpeedIcyclingTextView.setText(StrUtils.doubleToString2(
                mRoute.getAvgSpeed())
                + " "
                + getResources().getString(R.string.speed_unit));

    }

    private void initMapView() {
        mMap = (MapView) findViewById(R.id.mv_home_map);

        // Register map view listener, make sure to process map status changing
        mMap.regMapViewListener(IcyclingApplication.getInstance()
                .mBMapManager, new MKMapViewListener() {
            // After the user pans or zooms, a different set of points lies on screen, so both
            // overlays are emptied and rebuilt from a fresh getDrawLineList.
            @Override
            public void onMapMoveFinish() {
                if (mLineOverlay.getAllGraphics() != null && mLineOverlay.getAllGraphics().size() > 0) {
                    mLineOverlay.removeAll();
                }

                if (mPointOverlay.getAllItem() != null && mPointOverlay.getAllItem().size() > 0) {
                    mPointOverlay.removeAll();
                }

                List<List<GeoPoint>> result = getDrawLineList();
                for (int i = 0; i < result.size(); i++) {
                    mLineOverlay.addLine(result.get(i).get(0), result.get(i).get(
                            1));

                    // When segment i ends where segment i+1 does not start, the chain is broken
                    // there, by a stop or by skipped points, so both ends of the gap get a marker.
                    // For example, segments A→B and C→D with B≠C put markers on B and C.
                    if (i < result.size() - 1) {
                        if (result.get(i).get(1).getLatitudeE6() != result.get(
                                i + 1).get(0).getLatitudeE6()
                                || result.get(i).get(1).getLongitudeE6() != result
                                        .get(i + 1).get(0).getLongitudeE6()) {
                            mPointOverlay.setPoint(result.get(i).get(1));
                            mPointOverlay.setPoint(result.get(i + 1).get(0));
                        }

                    }
                }

                // Start and end markers are added only when there are two or more segments; a
                // single segment gets none here.
                if (result.size() > 1) {
                    mPointOverlay.setPoint(result.get(0).get(0));
                    mPointOverlay.setPoint(result.get(result.size() - 1).get(1));
                }

                mMap.refresh();
            }

            @Override
            public void onMapLoadFinish() {
                // Both corners exist only if at least one point passed the filter in initData.
                if (mPtRTPoint != null && mPtLBPoint != null) {
                    final MKMapStatus status = new MKMapStatus();
                    // Equal corners mean a single distinct position, and a fixed zoom of 15 is
                    // used; otherwise the map computes the zoom that fits the box. The map then
                    // animates to that zoom and center.
                    if (mPtLBPoint.getLatitudeE6() == mPtRTPoint
                            .getLatitudeE6()
                            && mPtLBPoint.getLongitudeE6() == mPtRTPoint
                                    .getLongitudeE6()) {
                        status.zoom = 15;
                    } else {
                        status.zoom = mMap.getZoomToBound(mPtLBPoint,
                                mPtRTPoint);
                    }
                    if (mCenterGeoPoint != null) {
                        status.targetGeo = mCenterGeoPoint;
                    }
                    mMap.getController().setMapStatusWithAnimation(status);

                } else {
                    // No valid points: center on mCenterGeoPoint if it is known and use zoom 15.
                    final MapController mMapController = mMap.getController();
                    if (mCenterGeoPoint != null) {
                        mMapController.setCenter(mCenterGeoPoint);
                    }
                    mMap.getController().setZoom(15);

                }
            }

            // Runs after the animated zoom from onMapLoadFinish, giving the first full draw at the
            // final zoom; it uses the same rebuild as onMapMoveFinish.
            @Override
            public void onMapAnimationFinish() {
                if (mLineOverlay.getAllGraphics() != null && mLineOverlay.getAllGraphics().size() > 0) {
                    mLineOverlay.removeAll();
                }

                if (mPointOverlay.getAllItem() != null && mPointOverlay.getAllItem().size() > 0) {
                    mPointOverlay.removeAll();
                }

                if (mLocationList != null) {
                    // A one-point route has no segments, so only the center marker is placed.
                    if (mLocationList.size() == 1) {
                        mPointOverlay.setPoint(mCenterGeoPoint);
                    } else if (mLocationList.size() > 1) {
                        List<List<GeoPoint>> result = getDrawLineList();
                        for (int i = 0; i < result.size(); i++) {
                            mLineOverlay.addLine(result.get(i).get(0), result.get(
                                    i).get(1));

                            if (i < result.size() - 1) {
                                if (result.get(i).get(1).getLatitudeE6() != result.get(
                                        i + 1).get(0).getLatitudeE6()
                                        || result.get(i).get(1).getLongitudeE6() != result
                                                .get(i + 1).get(0).getLongitudeE6()) {
                                    mPointOverlay.setPoint(result.get(i).get(1));
                                    mPointOverlay
                                            .setPoint(result.get(i + 1).get(0));
                                }

                            }
                        }

                        if (result.size() > 1) {
                            mPointOverlay.setPoint(result.get(0).get(0));
                            mPointOverlay.setPoint(result.get(result.size() - 1)
                                    .get(1));
                        }
                    }

                    // The map is refreshed only when a location list exists.
                    mMap.refresh();
                }
            }

			@Override
			public void onGetCurrentMap(Bitmap arg0) {
			}

			@Override
			public void onClickMapPoi(MapPoi arg0) {
			}            
        });
        mMap.setBuiltInZoomControls(false);
        mMap.setDrawingCacheEnabled(true);

        // Both overlays are built on this map view; the listener callbacks above dereference them
        // without null checks.
        mLineOverlay = new LineOverlay(mMap);
        Drawable mark = getResources().getDrawable(
                R.drawable.img_map_mark_lite);
        mPointOverlay = new PointOverlay(mark, mMap);

        mMap.getOverlays().add(mLineOverlay);
        mMap.getOverlays().add(mPointOverlay);

        mMap.refresh();
    }
    
    /**
     * Fills mLocationList, mRecordList, both bound corners and the center. It reads the route id
     * from mRoute, which onCreate sets before calling this.
     */
    private void initData(Route route) {
        mLocationList = DbUtils.getInstance().getPoints(
                mRoute.getRouteId());
        mRecordList = DbUtils.getInstance().getRouteRecords(
                mRoute.getRouteId());

        // For the route being recorded right now, fixes still held in the global cache are
        // appended after the stored ones, so the map includes the latest part of the ride.
        if (mRoute.getRouteId().equalsIgnoreCase(
                IcyclingApplication.getRouteId())) {
            if (IcyclingGlobal.getInstance().getCacheLocations() != null
                    && IcyclingGlobal.getInstance().getCacheLocations()
                            .size() > 0) {
                for (int i = 0; i < IcyclingGlobal.getInstance()
                        .getCacheLocations().size(); i++) {
                    mLocationList.add(IcyclingGlobal.getInstance()
                            .getCacheLocations().get(i));
                }
            }
        }

        // Bounds use the same validity test as getDrawLineList, so the zoom box covers only points
        // that can be drawn.
        if (mLocationList != null && mLocationList.size() > 0) {
            for (int i = 0; i < mLocationList.size(); i++) {
                RouteLocation location = mLocationList.get(i);
                Boolean isValid = true;

                // Check if this location point is inside a stopping record time.
                for (RouteRecord routeRecord : mRecordList) {
                    // The test is inclusive on both ends: a fix stamped exactly at a stop's
                    // arrival or leave time is excluded.
                    if ((StrUtils.LongStringToDate(
                            location.getArrivedTime()).getTime() >= StrUtils
                            .LongStringToDate(routeRecord.getArrivedTime())
                            .getTime())
                            && (StrUtils.LongStringToDate(
                                    location.getArrivedTime())
                                    .getTime() <= StrUtils.LongStringToDate(
                                    routeRecord.getLeaveTime()).getTime())) {
                        isValid = false;
                        break;
                    }
                }

                // Check if this location point is still after the latest
                // stopping record time
                if (TrackService.mRestRecord != null
                        && TrackService.mRestRecord.getType() == RouteRecordType.BREAK) {
                    // While the tracking service's current rest record is a BREAK and this is the
                    // live route, every fix at or after that break's arrival is dropped.
                    if (mRoute.getRouteId().equalsIgnoreCase(
                            IcyclingApplication.getRouteId())) {
                        if (StrUtils.LongStringToDate(
                                location.getArrivedTime()).getTime() >= StrUtils
                                .LongStringToDate(
                                        TrackService.mRestRecord
                                                .getArrivedTime()).getTime()) {
                            isValid = false;
                        }
                    }
                }

                if (isValid) {
                    // The first valid fix seeds both corners, and the comparisons below then widen
                    // them. Coordinates are degrees times one million truncated to int, so
                    // 31.2345678 gives 31234567.
                    if (mPtLBPoint == null) {
                        mPtLBPoint = new GeoPoint(
                                (int) (location.getLatitude() * 1E6),
                                (int) (location.getLongitude() * 1E6));
                    }
                    if (mPtRTPoint == null) {
                        mPtRTPoint = new GeoPoint(
                                (int) (location.getLatitude() * 1E6),
                                (int) (location.getLongitude() * 1E6));
                    }

                    if (mPtLBPoint != null) {
                        // Example: valid fixes at (31.20, 121.40) and (31.30, 121.50) leave this
                        // corner at latitude 31300000, longitude 121400000, and the other corner
                        // at 31200000, 121500000.
                        if ((int) (location.getLatitude() * 1E6) > mPtLBPoint
                                .getLatitudeE6()) {
                            mPtLBPoint.setLatitudeE6((int) (location
                                    .getLatitude() * 1E6));
                        }
                        if ((int) (location.getLongitude() * 1E6) < mPtLBPoint
                                .getLongitudeE6()) {
                            mPtLBPoint.setLongitudeE6((int) (location
                                    .getLongitude() * 1E6));
                        }
                    }

                    if (mPtRTPoint != null) {
                        if ((int) (location.getLatitude() * 1E6) < mPtRTPoint
                                .getLatitudeE6()) {
                            mPtRTPoint.setLatitudeE6((int) (location
                                    .getLatitude() * 1E6));
                        }
                        if ((int) (location.getLongitude() * 1E6) > mPtRTPoint
                                .getLongitudeE6()) {
                            mPtRTPoint.setLongitudeE6((int) (location
                                    .getLongitude() * 1E6));
                        }
                    }
                }
            }

            if (mPtLBPoint != null && mPtRTPoint != null) {
                // Integer average of the corners; latitudes 31200000 and 31300000 give a center
                // latitude of 31250000.
                mCenterGeoPoint = new GeoPoint((mPtLBPoint.getLatitudeE6() + mPtRTPoint
                        .getLatitudeE6()) / 2, (mPtLBPoint.getLongitudeE6() + mPtRTPoint
                        .getLongitudeE6()) / 2);
            } else {
                // Fallback when every point was filtered out: center on the location manager's
                // last known fix.
                BDLocation location = TrackLocationManager.getInstance()
                        .getLastKnowLocation();
                mCenterGeoPoint = new GeoPoint(
                        (int) (location.getLatitude() * 1E6),
                        (int) (location.getLongitude() * 1E6));
            }
        }
    }

    /**
     * Places start and end markers at the first and last raw locations, which are not filtered,
     * then adds the current segments. onResume calls it after onPause has emptied the overlays.
     */
    private void setMap() {

        if (mLocationList != null) {
            if (mLocationList.size() == 1) {
                mPointOverlay.setPoint(mCenterGeoPoint);
            } else if (mLocationList.size() > 1) {
                mPointOverlay.setPoint(new GeoPoint(
                        (int) (mLocationList.get(0).getLatitude() * 1E6),
                        (int) (mLocationList.get(0).getLongitude() * 1E6)));
                mPointOverlay.setPoint(new GeoPoint(
                        (int) (mLocationList.get(mLocationList.size() - 1).getLatitude() * 1E6),
                        (int) (mLocationList.get(mLocationList.size() - 1).getLongitude() * 1E6)));

                List<List<GeoPoint>> result = getDrawLineList();
                for (int i = 0; i < result.size(); i++) {
                    mLineOverlay.addLine(result.get(i).get(0), result.get(i)
                            .get(1));
                }
            }
        }

        mMap.refresh();
    }

    /**
     * Empties each overlay that holds anything, then redraws the map.
     */
    private void clearMap() {
        if (mLineOverlay.getAllGraphics() != null && mLineOverlay.getAllGraphics().size() > 0) {
            mLineOverlay.removeAll();
        }

        if (mPointOverlay.getAllItem() != null && mPointOverlay.getAllItem().size() > 0) {
            mPointOverlay.removeAll();
        }
        mMap.refresh();
    }

    /**
     * Returns two-point segments for the current view. Points removed by the stop checks break the
     * chain. A point within 2 pixels of the last kept point on both axes is skipped. A segment
     * between two off-screen points is never made. It needs a laid-out map, because it uses the
     * projection and the view size, and it returns an empty list for fewer than two locations.
     */
    private List<List<GeoPoint>> getDrawLineList() {
        List<List<GeoPoint>> list = new ArrayList<List<GeoPoint>>();
        if (mLocationList == null || mLocationList.size() <= 1)
            return list;

        Projection projection = mMap.getProjection();

        int mapWidth = mMap.getWidth();
        int mapHeight = mMap.getHeight();

        Point prev = null;
        GeoPoint prevGeoPoint = null;

        boolean prevInBound = false;
        for (int i = 0; i < mLocationList.size(); i++) {
            RouteLocation location = mLocationList.get(i);
            Boolean isValid = true;

            // Check if this location point is inside a stopping record time.
            for (RouteRecord routeRecord : mRecordList) {
                if ((StrUtils.LongStringToDate(
                        location.getArrivedTime()).getTime() >= StrUtils.LongStringToDate(
                        routeRecord.getArrivedTime()).getTime())
                        && (StrUtils.LongStringToDate(
                                location.getArrivedTime()).getTime() <= StrUtils
                                .LongStringToDate(routeRecord.getLeaveTime())
                                .getTime())) {
                    isValid = false;
                    break;
                }
            }

            // Check if this location point is still after the latest stopping
            // record time
            if (TrackService.mRestRecord != null
                    && TrackService.mRestRecord.getType() == RouteRecordType.BREAK) {
                if (mRoute.getRouteId().equalsIgnoreCase(
                        IcyclingApplication.getRouteId())) {
                    if (StrUtils.LongStringToDate(location.getArrivedTime())
                            .getTime() >= StrUtils.LongStringToDate(
                            TrackService.mRestRecord.getArrivedTime()).getTime()) {
                        isValid = false;
                    }
                }
            }

            // If the point is a break point, then set "prev" to null
            if (!isValid) {
                prev = null;
                prevGeoPoint = null;

            } else {
                // If not a break point, then compute the line
                // Calculate the point in pixel
                Point point = projection.toPixels(new GeoPoint(
                        (int) (mLocationList.get(i).getLatitude() * 1E6),
                        (int) (mLocationList.get(i).getLongitude() * 1E6)),
                        null);
                // Edges count as on screen: x runs from 0 through the width inclusive, and y
                // likewise.
                boolean inBound = (point.x >= 0 && point.x <= mapWidth)
                        && (point.y >= 0 && point.y <= mapHeight);

                if (prev != null) {
                    // If the point is within the map, validate it
                    if (inBound) {
                        // A move of at most 2 pixels on both axes keeps the old anchor, so short
                        // hops add up until one goes past 2 pixels. For example, with anchor
                        // (100,100) the point (101,102) is skipped, and a later (103,102) gives a
                        // segment from the anchor.
                        if (Math.abs(prev.x - point.x) > 2
                                || Math.abs(prev.y - point.y) > 2) {
                            List<GeoPoint> lines = new ArrayList<GeoPoint>();
                            lines.add(prevGeoPoint);
                            lines.add(new GeoPoint(
                                    (int) (mLocationList.get(i).getLatitude() * 1E6),
                                    (int) (mLocationList.get(i).getLongitude() * 1E6)));
                            list.add(lines);

                            prev = point;
                            prevGeoPoint = new GeoPoint(
                                    (int) (mLocationList.get(i).getLatitude() * 1E6),
                                    (int) (mLocationList.get(i).getLongitude() * 1E6));
                            prevInBound = true;
                        }
                    }

                    // If the point is out of the map, draw the line to it only
                    // when the previous point was in the map
                    else {
                        // Off-screen point: the segment leaving the screen is drawn, but a run of
                        // off-screen points makes no segments among themselves. The anchor still
                        // moves, so the next on-screen point links back to the last off-screen
                        // one.
                        if (prevInBound) {
                            List<GeoPoint> lines = new ArrayList<GeoPoint>();
                            lines.add(prevGeoPoint);
                            lines.add(new GeoPoint(
                                    (int) (mLocationList.get(i).getLatitude() * 1E6),
                                    (int) (mLocationList.get(i).getLongitude() * 1E6)));
                            list.add(lines);
                        }

                        prev = point;
                        prevGeoPoint = new GeoPoint(
                                (int) (mLocationList.get(i).getLatitude() * 1E6),
                                (int) (mLocationList.get(i).getLongitude() * 1E6));
                        prevInBound = false;
                    }
                } else {
                    // The first valid point after a break starts the chain and records whether
                    // it is on screen.
                    prev = point;
                    prevGeoPoint = new GeoPoint(
                            (int) (mLocationList.get(i).getLatitude() * 1E6),
                            (int) (mLocationList.get(i).getLongitude() * 1E6));
                    // Remembering whether the chain starts on screen lets a next point that is off
                    // screen still get a segment from it.
                    prevInBound = inBound;
                }
            }
        }

        return list;
    }
}
