/*
 * Runs the ride screen: a two-page pager with a panel of figures and a map, the begin,
 * pause/resume and end buttons, and the hand-off to FinishActivity with a map snapshot. Ride state
 * lives in the IcyclingApplication flags and in IcyclingGlobal's current route. A one-second
 * RidingTimerTask copies route figures into this fragment's fields on a timer thread and posts
 * REPAINT messages to mHandler, which redraws the views. getDrawLineList turns stored and cached
 * points into screen-clipped segments, split at rests, and resetMap and the map listener callbacks
 * draw them as line and marker overlays. onCreate and onResume also handle a ride left unfinished
 * and a Sunday-evening weekly summary.
 */
package com.briralix.icycling.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.FinishActivity;
import com.briralix.icycling.broadcastReceiver.ReminderAlarmReceiver;
import com.briralix.icycling.dialog.CustomDialog;
import com.briralix.icycling.dialog.WeekAddUpDialog;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteLocation;
import com.briralix.icycling.model.RouteRecord;
import com.briralix.icycling.model.RouteRecordType;
import com.briralix.icycling.service.TrackLocationManager;
import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.BitmapUtil;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.Logger;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.CircleProgressImageView;
import com.briralix.icycling.widget.IconButton;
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
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RideFragment extends Fragment {
    private static final String TAG = RideFragment.class.getName();
  
    /**
     * Message codes for mHandler. RidingTimerTask sends REPAINT_UI when the route distance changed
     * since the last tick and REPAINT_TIME otherwise. The broadcast receiver sends REPAINT_STATUS
     * and REPAINT_GPS, with a Boolean in msg.obj.
     */
    public static final int REPAINT_UI = 1;
    public static final int REPAINT_TIME = 2;
    public static final int REPAINT_STATUS = 3;
    public static final int REPAINT_GPS = 4;
    
    private View mMainView;
    private CircleProgressImageView mMainCircleProgressImageView;
    private CircleProgressImageView mGpsCircleProgressImageView;
    private ImageView mGpsLoadingImageView;
    private IcyclingTextView mGpsTitleIcyclingTextView;
    private IconButton mBeginButton;
    private IconButton mStartOrStopButton;
    private IconButton mEndButton;
    private IcyclingTextView mTimeTextView;
    private IcyclingTextView mDistanceTextView;
    private IcyclingTextView mCurrentSpeedTextView;
    private IcyclingTextView mTopSpeedTextView;
    private IcyclingTextView mAverageSpeedTextView;
    private IcyclingTextView mRestTimeTextView;
    private View.OnClickListener panelOnClickListener;
    private ViewPager mViewPager;
    private List<View> viewList;
    private ImageView mPanelTabSpotImageView;
    private ImageView mMapTabSpotImageView;
    private View mMapView;
    private View mPanelView;
    private MapView mMap;
    private ImageView mMapLeftSwitchImageView;
    /**
     * Runs RidingTimerTask once a second. It is created on ride start and in onResume while
     * riding, and cancelled in onPause and onDestroy.
     */
    private Timer mTimer = null;
    /**
     * Displayed figures, copied from the current route by setData and RidingTimerTask. mTotalTime
     * and mBreakTime are formatted by StrUtils.getTime, the speeds by doubleToString2, and
     * mDistance is shown with the km unit.
     */
    private double mDistance = 0.0;
    private long mTotalTime = 0;
    private long mBreakTime = 0;
    private float mSpeed = 0f;
    private float mTopSpeed = 0f;
    private float mAverSpeed = 0f;
    /**
     * Satellite count of the last location, clamped at 0. While riding, any positive value turns
     * the GPS indicator to its normal color.
     */
    private int mSatelliteNumber = 0;
    /**
     * Latest position in E6 units; mOldPoint is the position before it, and updateUI draws a line
     * between the two.
     */
    private GeoPoint mGeoPoint;
    private IcyclingImageButton mMyLocationButton;
    /**
     * Running extremes of the kept track. mPtLBPoint holds the largest latitude and the smallest
     * longitude seen; mPtRTPoint holds the smallest latitude and the largest longitude.
     * goToFinishActivity fits the map to them.
     */
    private GeoPoint mPtLBPoint;
    private GeoPoint mPtRTPoint;
    /**
     * Set by goToFinishActivity so that the next onMapAnimationFinish captures the map.
     * mIsGetCurrentMap turns true once a capture arrives, which stops the 3-second fallback
     * capture.
     */
    private boolean mIsFinish;
    private boolean mIsGetCurrentMap;
    /**
     * Set by checkKillRecord when a stored unfinished route with distance is found. onResume then
     * asks whether to keep it and starts no timer meanwhile.
     */
    private boolean mIsShowRecord;
    private Animation mGpsAnimation;
    /**
     * Map overlays: track lines, route markers, and a single current-position marker. All three
     * are created in initMapView.
     */
    private LineOverlay  mLineOverlay;
    private PointOverlay mPointOverlay;
    private CustomMyLocationOverlay mMyLocationOverlay;
    private LinearLayout mParameterLinearLayout;
    private IcyclingTextView mMapDistanceIcyclingTextView;
    private IcyclingTextView mMapSpeedIcyclingTextView;
    private IcyclingTextView mMapTimeIcyclingTextView;
    private GeoPoint mOldPoint;
    private ProgressDialog mWaitDialog;
    private CustomDialog mRecordDialog;
    private CustomDialog mGpsDialog;
    private WeekAddUpDialog mWeekAddUpDialog;
    
    /**
     * The root view is inflated and wired only once and then kept across view recreation, so
     * initReceiver and initMapView run once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.fragment_home_ride,container, false);
            initView(inflater, mMainView);
            initViewPager();
            initReceiver();
            initMapView();
        }
        
        // A kept view may still be attached to the container of an earlier view. Android refuses
        // to add a view that already has a parent, so the view is detached here before being
        // returned.
        ViewGroup parent = (ViewGroup) mMainView.getParent();  
        if (parent != null) {  
            parent.removeView(mMainView);  
        }  
        
        return mMainView;
    }

    /**
     * checkKillRecord runs before any view exists. It decides from stored state whether a ride is
     * resumed, dropped or offered for saving.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkKillRecord();
    }
 
    /**
     * Clears the track overlays, pauses the map, and stops both the tick timer and the map
     * manager. onResume rebuilds all of these from stored data.
     */
    @Override
    public void onPause() {
        clearMap();
        mMap.onPause();
        if (mTimer != null) {
            mTimer.cancel();
        }
        
        if(IcyclingApplication.getInstance().mBMapManager != null){
            IcyclingApplication.getInstance().mBMapManager.stop();
        }
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * Restarts the map, rebuilds the overlays and figures from stored data, then repaints. The
     * order matters: resetMap sets mGeoPoint, which repaintTime then uses for the GPS indicator
     * and the my-location marker.
     */
    @Override
    public void onResume() {
        mMap.onResume();
        if(IcyclingApplication.getInstance().mBMapManager != null){
            IcyclingApplication.getInstance().mBMapManager.start();
        }
        super.onResume();
      
        resetMap();
        setData();
        repaintUI();

        // No timer runs while the unfinished-record dialog is pending, so the figures stay frozen
        // until the rider saves or discards.
        if (IcyclingApplication.isOnRiding() && !mIsShowRecord) {
            mTimer = new Timer();
            mTimer.schedule(new RidingTimerTask(), 0, 1000);
        }
        
        Calendar calendar = Calendar.getInstance();
        
        // An unfinished route was found in onCreate. Discard deletes it and returns state and map
        // to idle; save goes straight to the finish flow with the route as it stands.
        if (mIsShowRecord) {
            mRecordDialog = new CustomDialog(getActivity(), "提示", "您有未完成的骑行记录，是否保存", "丢弃",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Discard order: the route row goes first, then the application flags,
                            // then a blank current route, so the redraw below sees no ride.
                            DbUtils.getInstance().deleteRoute(IcyclingApplication.getRouteId());
                            IcyclingApplication.setIsRiding(false);
                            IcyclingApplication.setIsBreaking(false);
                            IcyclingApplication.setRouteId("");
                            
                            IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                            
                            clearMap();
                            resetMap();
                            setData();
                            repaintUI();
                            
                            mRecordDialog.dismiss();
                            mIsShowRecord = false;
                        }
                    }, "保存", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToFinishActivity();
                    mRecordDialog.dismiss();
                    mIsShowRecord = false;
                }

            });
            mRecordDialog.show();
        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // The weekly summary shows once, on Sunday from 20:00 on. The flag set below blocks
            // repeats, and a resume on any other day clears it so the next Sunday shows again. A
            // resume on Sunday before 20:00 leaves the flag as it is.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 20
                    && IcyclingApplication.isShownThisWeekAddUp() == false) {
                // Routes between this week's Monday and Sunday, with the limits taken from
                // StrUtils.
                List<Route> list = DbUtils.getInstance().getRoutesBetweenTimes(
                        StrUtils.LongStringToDate(StrUtils.getMondayDate(0)).getTime(),
                        StrUtils.LongStringToDate(StrUtils.getWeekSunday(0)).getTime());
                // Seven empty routes, one per day with Monday first. Only the first and last get a
                // created time, and WeekAddUpDialog receives the whole list.
                List<Route> addUpList = new ArrayList<Route>();
                for (int i = 0; i < 7; i++) {
                    Route route = new Route();
                    if (i == 0) {
                        route.setCreatedTime(StrUtils.fromString1dateToString6(StrUtils.getMondayDate(0)));
                    } else if (i == 6) {
                        route.setCreatedTime(StrUtils.fromString1dateToString6(StrUtils.getWeekSunday(0)));
                    }
                    addUpList.add(route);
                }
                // Each route goes into the slot for its day, counted as whole days since Monday's
                // start by integer division. A route created on Wednesday at 09:00 is 2 days and 9
                // hours after Monday 00:00, which gives slot 2. Indexes outside 0 to 6 are
                // dropped.
                for (int i = 0; i < list.size(); i++) {
                    int day = (int) (list.get(i).getCreatedLongTime()-StrUtils.LongStringToDate(StrUtils.getMondayDate(0)).getTime())
                            
                            / (3600 * 24 * 1000);
                    if (day >= 0 && day <= 6) {
                        Route route = addUpList.get(day);
                        // Distance and time are summed per day, and top speed keeps the day's
                        // maximum.
                        route.setTotalDistance(route.getTotalDistance()
                                + list.get(i).getTotalDistance());
                        route.setTotalTime(route.getTotalTime()
                                + list.get(i).getTotalTime());
                        if (route.getTopSpeed() < list.get(i).getTopSpeed()) {
                            route.setTopSpeed(list.get(i).getTopSpeed());
                        }
                    }
                }
                mWeekAddUpDialog = new WeekAddUpDialog(getActivity(), addUpList);
                // The flag is set before the dialog shows, so another resume this Sunday does not
                // build the summary again.
                IcyclingApplication.setIsShownThisWeekAddUp(true);
                mWeekAddUpDialog.show();
            }
        } else {
            IcyclingApplication.setIsShownThisWeekAddUp(false);
        }
    }

    /**
     * Unregisters the receiver and stops the timer and the map. The location callback is removed,
     * and the shared location client is stopped only when callBackSize reports no callbacks left.
     */
    @Override
    public void onDestroy() { 
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
        if (mTimer != null) {
            mTimer.cancel();
        }

        mMap.destroy();
        mMap = null;

        mLineOverlay = null;
        mPointOverlay = null;
        mMyLocationOverlay = null;
        
        TrackLocationManager.getInstance().removeCallback(mLocationCallBack);
        if(TrackLocationManager.getInstance().callBackSize() == 0){
            TrackLocationManager.getInstance().stopLocClient();
        }
        super.onDestroy();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Inflates the panel and map pages and finds their widgets. It then wires the three ride
     * buttons, the locate button and the wait dialog.
     */
    private void initView(LayoutInflater inflater, View view){
        mPanelView = inflater.inflate(R.layout.view_home_panel,null);
        mMapView = inflater.inflate(R.layout.view_home_map,null);
        mViewPager = (ViewPager) view.findViewById(R.id.vp_home_main);
        mPanelTabSpotImageView = (ImageView) view.findViewById(R.id.iv_home_ride_tab_1);
        mMapTabSpotImageView = (ImageView) view.findViewById(R.id.iv_home_ride_tab_2);
        
        mMainCircleProgressImageView = (CircleProgressImageView) mPanelView.findViewById(R.id.iv_home_ride_circle_main);
        mGpsCircleProgressImageView = (CircleProgressImageView) mPanelView.findViewById(R.id.iv_home_ride_circle_gps);
        mGpsLoadingImageView = (ImageView) mPanelView.findViewById(R.id.iv_home_ride_circle_gps_anim);
        mGpsTitleIcyclingTextView = (IcyclingTextView) mPanelView.findViewById(R.id.tv_home_ride_panel_gps);
        
        mDistanceTextView = (IcyclingTextView) mPanelView.findViewById(R.id.tv_home_distance);
        mTimeTextView = (IcyclingTextView) mPanelView.findViewById(R.id.tv_home_time);
        mCurrentSpeedTextView = (IcyclingTextView) mPanelView.findViewById(R.id.tv_home_currentSpeed);
        mTopSpeedTextView = (IcyclingTextView) mPanelView.findViewById(R.id.tv_home_topSpeed);
        mAverageSpeedTextView = (IcyclingTextView) mPanelView.findViewById(R.id.tv_home_averageSpeed);
        mRestTimeTextView = (IcyclingTextView) mPanelView.findViewById(R.id.tv_home_restTime);
        mBeginButton = (IconButton) mPanelView.findViewById(R.id.btn_home_begin);
        mStartOrStopButton = (IconButton) mPanelView.findViewById(R.id.btn_home_startOrStop);
        mEndButton = (IconButton) mPanelView.findViewById(R.id.btn_home_end);
        // One listener handles all three ride buttons, branching on the view id. Each branch
        // changes both the button look and the application flags.
        panelOnClickListener = new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View clickedView) {
                if(clickedView.getId() == R.id.btn_home_begin){
                    if(!IcyclingApplication.isOnRiding()){
                        
                        // testGps only shows a dialog when the GPS provider is off; the ride
                        // starts either way.
                        testGps();
                        
                        mBeginButton.setVisibility(View.GONE);
                        mStartOrStopButton.setVisibility(View.VISIBLE);
                        mEndButton.setVisibility(View.VISIBLE);
                        mStartOrStopButton.setText(R.string.pause);
                        Drawable stop  = getResources().getDrawable(R.drawable.icon_stop);
                        stop.setBounds( 0, 0, stop.getMinimumWidth(), stop.getMinimumHeight() );
                        mStartOrStopButton.setCompoundDrawables(stop, null, null, null);
                        mStartOrStopButton.setBackgroundResource(R.drawable.btn_short_red);
                        setButtonTextColorWithRiding(true);
                        
                        IcyclingApplication.setIsRiding(true);
                        IcyclingApplication.setRidingOrStop(true);
                        IcyclingApplication.setIsBreaking(false);
                        // The one-shot locate callback registered by resetMap is dropped here. The
                        // location client is stopped if nothing else still listens.
                        TrackLocationManager.getInstance().removeCallback(mLocationCallBack);
                        if(TrackLocationManager.getInstance().callBackSize() == 0){
                            TrackLocationManager.getInstance().stopLocClient();
                        }
                        // Schedules the 10-day and 30-day reminders, counted from this ride start.
                        setAlarm();
                        
                        // Both points are cleared so that the first line drawn after start does
                        // not join the pre-ride position to the first tracked point.
                        mGeoPoint = null; 
                        mOldPoint = null;
                        // TrackService is started first, then the UI is repainted and the
                        // one-second timer begins.
                        getActivity().startService(new Intent(IcyclingApplication.getInstance(), TrackService.class));
                        repaintUI();
                        mTimer = new Timer();
                        mTimer.schedule(new RidingTimerTask(), 0, 1000);
                    }
                }else if(clickedView.getId() == R.id.btn_home_startOrStop){

                    // Pause switches to a break, applies the go-on styling and drops a marker at
                    // the current position. Resume does the reverse and also sets the
                    // riding-or-stop flag. Both branches broadcast USER_RIDING_OR_STOP_ACTION.
                    if(IcyclingApplication.isOnRiding()){
                        if(!IcyclingApplication.isBreaking()){
                            mStartOrStopButton.setText(getResources().getString(R.string.go_on));
                            Drawable begin  = getResources().getDrawable(R.drawable.icon_begin);
                            begin.setBounds( 0, 0, begin.getMinimumWidth(), begin.getMinimumHeight() );
                            mStartOrStopButton.setCompoundDrawables(begin, null, null, null);
                            mStartOrStopButton.setBackgroundResource(R.drawable.btn_short);
                            setButtonTextColorWithRiding(false);
                            IcyclingApplication.setIsBreaking(true);
                            // Marks where the ride paused. setPoint ignores a null position, so no
                            // marker appears before the first fix.
                            mPointOverlay.setPoint(mGeoPoint);
                            repaintUI();
                            
                            Intent intent = new Intent();
                            intent.setAction(TrackService.USER_RIDING_OR_STOP_ACTION);
                            getActivity().sendBroadcast(intent);
        
                        }else{
                            mStartOrStopButton.setText(R.string.pause);
                            Drawable stop  = getResources().getDrawable(R.drawable.icon_stop);
                            stop.setBounds( 0, 0, stop.getMinimumWidth(), stop.getMinimumHeight() );
                            mStartOrStopButton.setCompoundDrawables(stop, null, null, null);
                            mStartOrStopButton.setBackgroundResource(R.drawable.btn_short_red);
                            setButtonTextColorWithRiding(true);
                            IcyclingApplication.setIsBreaking(false);
                            IcyclingApplication.setRidingOrStop(true);
                            mPointOverlay.setPoint(mGeoPoint);
                            repaintUI();
                            
                            Intent intent = new Intent();
                            intent.setAction(TrackService.USER_RIDING_OR_STOP_ACTION);
                            getActivity().sendBroadcast(intent);
                        }
                    }
                }else if(clickedView.getId() == R.id.btn_home_end){
                    // Ending while moving first puts the ride on a break, the same way pause does.
                    // The finish flow then runs in every case.
                    if(IcyclingApplication.isOnRiding() && !IcyclingApplication.isBreaking()){
                        mStartOrStopButton.setText(getResources().getString(R.string.go_on));
                        Drawable begin  = getResources().getDrawable(R.drawable.icon_begin);
                        begin.setBounds( 0, 0, begin.getMinimumWidth(), begin.getMinimumHeight() );
                        mStartOrStopButton.setCompoundDrawables(begin, null, null, null);
                        mStartOrStopButton.setBackgroundResource(R.drawable.btn_short);
                        setButtonTextColorWithRiding(false);
                        IcyclingApplication.setIsBreaking(true);
                        mPointOverlay.setPoint(mGeoPoint);
                        
                        Intent intent = new Intent();
                        intent.setAction(TrackService.USER_RIDING_OR_STOP_ACTION);
                        getActivity().sendBroadcast(intent);
                    }
                    goToFinishActivity();
                }
            }
        };
        mBeginButton.setOnClickListener(panelOnClickListener);
        mStartOrStopButton.setOnClickListener(panelOnClickListener);
        mEndButton.setOnClickListener(panelOnClickListener);
        
        mMapLeftSwitchImageView = (ImageView) mMapView.findViewById(R.id.iv_home_map_left_switch);
        mParameterLinearLayout = (LinearLayout) mMapView.findViewById(R.id.ll_home_map_parameter);
        mMapDistanceIcyclingTextView = (IcyclingTextView) mMapView.findViewById(R.id.tv_home_ride_map_distance);
        mMapTimeIcyclingTextView = (IcyclingTextView) mMapView.findViewById(R.id.tv_home_ride_map_time);
        mMapSpeedIcyclingTextView = (IcyclingTextView) mMapView.findViewById(R.id.tv_home_ride_map_speed);
        mMyLocationButton = (IcyclingImageButton) mMapView.findViewById(R.id.tv_home_ride_map_location);
        mMyLocationButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View clickedView) {
                // Centers the map on the last known position and zooms to 15 with an animation. It
                // does nothing before the first fix.
                if(mGeoPoint != null){
                    if(mMap != null){
                        MKMapStatus mMapStatus = mMap.getMapStatus();
                        mMapStatus.zoom = 15f;
                        mMapStatus.targetGeo = mGeoPoint;
                        mMap.getController().setMapStatusWithAnimation(mMapStatus);
                    }
                }
            }
        });

        mGpsAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_circle);

        // The wait dialog cannot be cancelled. onGetCurrentMap hides it once FinishActivity has
        // been launched.
        mWaitDialog = new ProgressDialog(getActivity());
        mWaitDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        mWaitDialog.setCancelable(false);
        
    }
    
    /**
     * While riding, loads the displayed figures from the current route; otherwise sets all of them
     * to zero. Total time is the result of StrUtils.compareToNow on the route's created time,
     * negated and divided by 1000.
     */
    private void setData(){
        if(IcyclingApplication.isOnRiding()){
            Route route = IcyclingGlobal.getInstance().getCurrentRoute();
            if(route != null){
                mDistance = route.getTotalDistance();
                mTotalTime = -(StrUtils.compareToNow(route.getCreatedTime()))/1000;
                // During an open break, the time since the break began is added to the stored
                // break time, so the rest counter keeps counting between ticks.
                if(TrackService.mRestRecord != null && TrackService.mRestRecord.getType() == RouteRecordType.BREAK){
                    mBreakTime = route.getBreakTime() + -(StrUtils.compareToNow(TrackService.mRestRecord.getArrivedTime()))/1000;
                }else {
                    mBreakTime = route.getBreakTime();
                }
                
                // Current speed comes from the last location held in memory. If there is none, it
                // falls back to the route's last stored point, and then to 0.
                RouteLocation lastUpdateLocation = IcyclingGlobal.getInstance().getRouteLastLocation();
                if(lastUpdateLocation == null && IcyclingApplication.getRouteId() != null && !IcyclingApplication.getRouteId().equalsIgnoreCase("") ){
                    List<RouteLocation> listLocation =  DbUtils.getInstance().getPoints(IcyclingApplication.getRouteId());
                    if(listLocation != null && listLocation.size() > 0){
                        lastUpdateLocation = listLocation.get(listLocation.size()-1);
                    }
                }
                if(lastUpdateLocation != null){
                    mSpeed = lastUpdateLocation.getSpeed();
                }else{
                    mSpeed = 0;
                }
                mTopSpeed = (float) route.getTopSpeed();
                mAverSpeed = (float) route.getAvgSpeed();
            }
            
        }else{
            mDistance = 0;
            mTotalTime = 0;
            mBreakTime = 0;
            mSpeed = 0;
            mTopSpeed = 0;
            mAverSpeed = 0;
        }
    }
    
    /**
     * Listens for TrackService's riding-state and GPS-state broadcasts until onDestroy unregisters
     * it.
     */
    private void initReceiver(){
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(TrackService.REFRESH_RIDING_OR_STOP_ACTION);
        intentToReceiveFilter.addAction(TrackService.REFRESH_GPS_ACTION);
        getActivity().registerReceiver(mBroadcastReceiver, intentToReceiveFilter);
    }
    
    /**
     * Page 0 is the panel and page 1 is the map. The adapter adds and removes the same two view
     * objects rather than creating new ones.
     */
    private void initViewPager() {
        viewList = new ArrayList<View>();
        viewList.add(mPanelView);
        viewList.add(mMapView);
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                    Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }
        };
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(0);
        setTabSpot(0);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The tab dots update whenever the scroll state changes, using the pager's current
            // item rather than a page argument.
            @Override
            public void onPageScrollStateChanged(int state) {
                setTabSpot(mViewPager.getCurrentItem());
            }

        });
    }

    private void initMapView(){
        mMap = (MapView) mMapView.findViewById(R.id.mv_home_map);
        // While a finger is on the map, the pager is told not to intercept, so horizontal drags
        // pan the map instead of switching pages. Returning false leaves the event to the map.
        mMap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mViewPager.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        
        mMapLeftSwitchImageView.setClickable(true);
        mMapLeftSwitchImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        
        // These callbacks redraw the track because getDrawLineList keeps only segments near the
        // visible area, so every move or zoom needs a fresh set.
        mMap.regMapViewListener(IcyclingApplication.getInstance().mBMapManager, new MKMapViewListener() {
            @Override
            public void onMapMoveFinish() {
                Logger.i(TAG, "onMapMoveFinish");
                // Old segments and markers are removed before the redraw; otherwise repeated moves
                // would stack duplicates.
                if(mLineOverlay.getAllGraphics() != null && mLineOverlay.getAllGraphics().size() > 0){
                    mLineOverlay.removeAll();
                }
                if(mPointOverlay.getAllItem() != null && mPointOverlay.getAllItem().size() > 0){
                    mPointOverlay.removeAll();
                }
                List<List<GeoPoint>> list = getDrawLineList();
                for(int i = 0 ; i < list.size() ; i++ ){
                    mLineOverlay.addLine(list.get(i).get(0),list.get(i).get(1));
                    // When a segment's end differs from the next segment's start, the track has a
                    // gap there, from a rest or from leaving the screen. Both ends of the gap get
                    // a marker.
                    if(i < list.size()-1 && (list.get(i).get(1).getLatitudeE6() != list.get(i+1).get(0).getLatitudeE6() || list.get(i).get(1).getLongitudeE6() != list.get(i+1).get(0).getLongitudeE6())){
                        mPointOverlay.setPoint(list.get(i).get(1));
                        mPointOverlay.setPoint(list.get(i+1).get(0));
                    }
                }
                // The start marker is placed only when there are at least two segments.
                if(list.size() > 1){
                    mPointOverlay.setPoint(list.get(0).get(0));
                }
                
                mMap.refresh();
            }
           
            @Override
            public void onMapLoadFinish() {
                Logger.i(TAG, "onMapLoadFinish");
                List<List<GeoPoint>> list = getDrawLineList();
                for(int i = 0 ; i < list.size() ; i++ ){
                    mLineOverlay.addLine(list.get(i).get(0),list.get(i).get(1));
                    if(i < list.size()-1 && (list.get(i).get(1).getLatitudeE6() != list.get(i+1).get(0).getLatitudeE6() || list.get(i).get(1).getLongitudeE6() != list.get(i+1).get(0).getLongitudeE6())){
                        mPointOverlay.setPoint(list.get(i).get(1));
                        mPointOverlay.setPoint(list.get(i+1).get(0));
                    }
                }
                if(list.size() > 1){
                    mPointOverlay.setPoint(list.get(0).get(0));
                }
                mMap.refresh();
            }
            
            @Override
            public void onMapAnimationFinish() {
                Logger.i(TAG, "onMapAnimationFinish");
                if(mLineOverlay.getAllGraphics() != null && mLineOverlay.getAllGraphics().size() > 0){
                    mLineOverlay.removeAll();
                }
                if(mPointOverlay.getAllItem() != null && mPointOverlay.getAllItem().size() > 0){
                    mPointOverlay.removeAll();
                }
                List<List<GeoPoint>> list = getDrawLineList();
                for(int i = 0 ; i < list.size() ; i++ ){
                    mLineOverlay.addLine(list.get(i).get(0),list.get(i).get(1));
                    if(i < list.size()-1 && (list.get(i).get(1).getLatitudeE6() != list.get(i+1).get(0).getLatitudeE6() || list.get(i).get(1).getLongitudeE6() != list.get(i+1).get(0).getLongitudeE6())){
                        mPointOverlay.setPoint(list.get(i).get(1));
                        mPointOverlay.setPoint(list.get(i+1).get(0));
                    }
                }
                if(list.size() > 1){
                    mPointOverlay.setPoint(list.get(0).get(0));
                    // The end of the last segment marks where the track ends.
                    mPointOverlay.setPoint(list.get(list.size()-1).get(1));
                }
                
                mMap.refresh();
                // This capture was requested by goToFinishActivity. The code waits 500 ms after
                // the animation, then asks for a bitmap, which arrives in onGetCurrentMap.
                if(mIsFinish){
                    mIsFinish = false;
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            mMap.getCurrentMap();
                        }
                    }, 500);
                }
            }
            
            @Override
            public void onGetCurrentMap(Bitmap mapBitmap) {
                Logger.i("BaiduMap : MKMapViewListener", "onGetCurrentMap");
                // Stops the 3-second fallback in goToFinishActivity from capturing a second time.
                mIsGetCurrentMap = true;
                mIsFinish = false;
                Bitmap currentMap = BitmapUtil.routeShotCutBitmap(mapBitmap,BitmapUtil.getBitmapFromView(mParameterLinearLayout));
                Intent intent = new Intent(getActivity(), FinishActivity.class);
                if(currentMap != null){
                    intent.putExtra(FinishActivity.BITMAP, true);
                    IcyclingGlobal.getInstance().setBitmap(currentMap);
                }
               
                intent.putExtra(FinishActivity.IS_FROM_RIDE_PAGE, true);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_bottom_to_top, R.anim.out_bottom_to_top);
                mWaitDialog.hide();
            }
            
            @Override
            public void onClickMapPoi(MapPoi poi) {
            }
        });
        
        // Before any position is known, the map uses a fixed default center at zoom 15. The
        // overlays are added in this order: lines, my-location, then markers.
        mMap.setBuiltInZoomControls(false);
        mMap.setDrawingCacheEnabled(true);
        MapController mMapController = mMap.getController();
        GeoPoint point = new GeoPoint(39915000, 116404000);
        mMapController.setCenter(point);
        mMapController.setZoom(15f);
        mLineOverlay = new LineOverlay(mMap);
        Drawable marka = getResources().getDrawable(R.drawable.img_map_mark);
        mMyLocationOverlay = new CustomMyLocationOverlay(marka, mMap);
        Drawable markb = getResources().getDrawable(R.drawable.img_map_mark_lite);
        mPointOverlay = new PointOverlay(markb, mMap);
        mMap.getOverlays().add(mLineOverlay);
        mMap.getOverlays().add(mMyLocationOverlay);
        mMap.getOverlays().add(mPointOverlay);
    }
    
    /**
     * Removes the track lines and markers but keeps the my-location marker. The emptiness checks
     * skip removeAll on overlays that are already empty.
     */
    private void clearMap(){
        if(mMap != null){
            if(mLineOverlay.getAllGraphics() != null && mLineOverlay.getAllGraphics().size() > 0){
                mLineOverlay.removeAll();
            }
            if(mPointOverlay.getAllItem() != null && mPointOverlay.getAllItem().size() > 0){
                mPointOverlay.removeAll();
            }
            mMap.refresh();
        }
    }

    private void resetMap(){

        // All positions and bounds are rebuilt from scratch.
        mGeoPoint = null;
        mOldPoint = null;
        mPtLBPoint = null;
        mPtRTPoint = null;
        if(mMap != null){
            // Re-adds the my-location overlay, which goToFinishActivity removes for the snapshot.
            if(mMap != null && !mMap.getOverlays().contains(mMyLocationOverlay)){
                mMap.getOverlays().add(mMyLocationOverlay);
            }
            
            // With a route id, the stored points followed by the in-memory cached points form the
            // track. The last cached point, if there is one, therefore becomes the current
            // position.
            if(IcyclingApplication.getRouteId() != null && !IcyclingApplication.getRouteId().equalsIgnoreCase("")){
                List<RouteLocation> list =  DbUtils.getInstance().getPoints(IcyclingApplication.getRouteId());
                List<RouteRecord> recordList = DbUtils.getInstance().getRouteRecords(IcyclingApplication.getRouteId());
                if(IcyclingGlobal.getInstance().getCacheLocations() != null && IcyclingGlobal.getInstance().getCacheLocations().size() > 0){
                    for(int i = 0 ; i < IcyclingGlobal.getInstance().getCacheLocations().size() ; i++){
                        list.add(IcyclingGlobal.getInstance().getCacheLocations().get(i));
                    }
                }
                
                if(list != null && list.size() > 0){
                    for(int i = 0 ; i < list.size() ; i++ ){
                        RouteLocation location = list.get(i);
                        Boolean isValid = true;
                        // Each point except the last is checked against rests. A point inside any
                        // stored rest's arrived-to-leave window, or at or after the start of an
                        // open break, is left out of the bounds. The last point always counts, so
                        // the current position lies within the bounds.
                        if(i < list.size()-1){
                            for(RouteRecord routeRecord : recordList){
                                if(StrUtils.LongStringToDate(location.getArrivedTime()).getTime() >= StrUtils.LongStringToDate(routeRecord.getArrivedTime()).getTime() && StrUtils.LongStringToDate(location.getArrivedTime()).getTime() <= StrUtils.LongStringToDate(routeRecord.getLeaveTime()).getTime()){
                                    isValid = false;
                                    break;
                                }
                            }
                            if(TrackService.mRestRecord != null && TrackService.mRestRecord.getType() == RouteRecordType.BREAK && 
                                    StrUtils.LongStringToDate(location.getArrivedTime()).getTime() >= StrUtils.LongStringToDate(TrackService.mRestRecord.getArrivedTime()).getTime()){
                                isValid = false;
                            }
                            
                            if(!isValid){
                                continue;
                            }
                        }
                        // The first kept point seeds both corners, and each later point widens
                        // them. For points (30.1, 120.2) and (30.3, 120.0), mPtLBPoint ends at
                        // 30300000, 120000000 and mPtRTPoint at 30100000, 120200000. The int cast
                        // drops any fraction finer than the sixth decimal.
                        if(mPtLBPoint == null){
                            mPtLBPoint = new GeoPoint( (int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
                        }
                        if(mPtRTPoint == null){
                            mPtRTPoint = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() *1e6));
                        }
                        if(mPtLBPoint != null){
                            if((int) (location.getLatitude() * 1e6) > mPtLBPoint.getLatitudeE6()){
                                mPtLBPoint.setLatitudeE6((int) (location.getLatitude() * 1e6));
                            }
                            if((int) (location.getLongitude() * 1e6) < mPtLBPoint.getLongitudeE6()){
                                mPtLBPoint.setLongitudeE6((int) (location.getLongitude() * 1e6));
                            }
                        }
                        if(mPtRTPoint != null){
                            if((int) (location.getLatitude() * 1e6) < mPtRTPoint.getLatitudeE6()){
                                mPtRTPoint.setLatitudeE6((int)(location.getLatitude() * 1e6));
                            }
                            if((int) (location.getLongitude() * 1e6) > mPtRTPoint.getLongitudeE6()){
                                mPtRTPoint.setLongitudeE6((int)(location.getLongitude() *1e6));
                            }
                        }
                    }
                    // The current position is the last point, even when it falls inside a rest.
                    mGeoPoint = new GeoPoint( (int) (list.get(list.size()-1).getLatitude() * 1e6), (int) (list.get(list.size()-1).getLongitude() * 1e6));
                    
                    List<List<GeoPoint>> mlist = getDrawLineList();
                    for(int i = 0 ; i < mlist.size() ; i++ ){
                        mLineOverlay.addLine(mlist.get(i).get(0),mlist.get(i).get(1));
                        if(i < mlist.size()-1 && (mlist.get(i).get(1).getLatitudeE6() != mlist.get(i+1).get(0).getLatitudeE6() || mlist.get(i).get(1).getLongitudeE6() != mlist.get(i+1).get(0).getLongitudeE6())){
                            mPointOverlay.setPoint(mlist.get(i).get(1));
                            mPointOverlay.setPoint(mlist.get(i+1).get(0));
                        }
                    }
                    // Here a start marker is placed whenever at least one segment exists; the map
                    // callbacks need two.
                    if(mlist.size() > 0){
                        mPointOverlay.setPoint(mlist.get(0).get(0));
                    }

                }
            }else {

                // Without a route, the last known location is used. If there is none and no ride
                // is active, the one-shot callback is registered and the location client started;
                // mLocationCallBack then centers the map.
                BDLocation location = TrackLocationManager.getInstance().getLastKnowLocation();
                if (location == null) {
                    if(!IcyclingApplication.isOnRiding()){
                        TrackLocationManager.getInstance().addCallback(mLocationCallBack);
                        TrackLocationManager.getInstance().startLocClient();
                    }
                }else{
                    mGeoPoint = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
                }
            }
            if(mGeoPoint != null){
                mMap.getController().setCenter(mGeoPoint);
            }

            mMap.refresh();
            
        }
    }
    
    /**
     * Sets the button visibility and the pause or go-on look from the application flags. It then
     * redraws the figures, the newest line and the GPS indicator through updateUI and repaintTime.
     */
    private void repaintUI(){
        if(IcyclingApplication.isOnRiding()){
            if(!IcyclingApplication.isBreaking()){
                mStartOrStopButton.setText(getResources().getString(R.string.pause));
                Drawable stop  = getResources().getDrawable(R.drawable.icon_stop);
                stop.setBounds( 0, 0, stop.getMinimumWidth(), stop.getMinimumHeight() );
                mStartOrStopButton.setCompoundDrawables(stop, null, null, null);
                mStartOrStopButton.setBackgroundResource(R.drawable.btn_short_red);
                setButtonTextColorWithRiding(true);
                
            }else{
                mStartOrStopButton.setText(getResources().getString(R.string.go_on));
                Drawable begin  = getResources().getDrawable(R.drawable.icon_begin);
                begin.setBounds( 0, 0, begin.getMinimumWidth(), begin.getMinimumHeight() );
                mStartOrStopButton.setCompoundDrawables(begin, null, null, null);
                mStartOrStopButton.setBackgroundResource(R.drawable.btn_short);
                setButtonTextColorWithRiding(false);
            }
            mBeginButton.setVisibility(View.GONE);
            mStartOrStopButton.setVisibility(View.VISIBLE);
            mEndButton.setVisibility(View.VISIBLE);
        }else{
            mBeginButton.setVisibility(View.VISIBLE);
            mStartOrStopButton.setVisibility(View.GONE);
            mEndButton.setVisibility(View.GONE);
        }
        updateUI();
        repaintTime();
    }

    /**
     * Updates the distance and top-speed texts and draws the newest segment. It runs only on
     * REPAINT_UI, that is, when the distance changed or on a full repaint.
     */
    private void updateUI(){
        mMapDistanceIcyclingTextView.setText(StrUtils.doubleToString3(mDistance) + " " + getActivity().getResources().getString(R.string.km));
        mDistanceTextView.setText(StrUtils.doubleToString3(mDistance));
        mTopSpeedTextView.setText(StrUtils.doubleToString2(mTopSpeed));
        
        if(mLineOverlay != null){
            Logger.i(TAG, "Add line oldPoint + newPoint");
            // addLine ignores a null end and a zero-length segment, so the first tick after start
            // and ticks without movement draw nothing.
            mLineOverlay.addLine(mOldPoint, mGeoPoint);
        }
        // Once the distance is above zero and no marker exists yet, the previous position becomes
        // the start marker.
        if(mPointOverlay != null && mDistance > 0){
            if((mPointOverlay.getAllItem() != null && mPointOverlay.getAllItem().size() == 0) || mPointOverlay.getAllItem() == null){
                if(mOldPoint != null){
                    mPointOverlay.setPoint(mOldPoint);
                }
            }
        }
        mMap.refresh();
    }
    
    /**
     * Runs every tick: it sets the times, the speeds and the GPS indicator, then keeps the current
     * position in view and moves the my-location marker.
     */
    private void repaintTime(){
        mTimeTextView.setText(StrUtils.getTime(mTotalTime));
        mMapTimeIcyclingTextView.setText(StrUtils.getTime(mTotalTime));
        mRestTimeTextView.setText(StrUtils.getTime(mBreakTime));
        mCurrentSpeedTextView.setText(StrUtils.doubleToString2(mSpeed));
        mMainCircleProgressImageView.setProgress(mSpeed);
        mMapSpeedIcyclingTextView.setText(StrUtils.doubleToString2(mAverSpeed) + " " + getActivity().getResources().getString(R.string.speed_unit));
        mAverageSpeedTextView.setText(StrUtils.doubleToString2(mAverSpeed));
        // While riding, the GPS indicator shows good when the last location reported satellites;
        // when not riding, it shows good once any position is known. The spinner starts only if it
        // is not already running, so repeated ticks do not restart it.
        if(IcyclingApplication.isOnRiding()){
            if(mSatelliteNumber > 0){
                mGpsTitleIcyclingTextView.setTextColor(getActivity().getResources().getColor(R.color.text_description));
                mGpsLoadingImageView.clearAnimation();
                mGpsLoadingImageView.setVisibility(View.GONE);
            }else{
                mGpsTitleIcyclingTextView.setTextColor(getActivity().getResources().getColor(R.color.text_gps_error));
                mGpsLoadingImageView.setVisibility(View.VISIBLE);
                if(mGpsLoadingImageView.getAnimation() == null){
                    mGpsLoadingImageView.startAnimation(mGpsAnimation);
                }
            }
            mGpsCircleProgressImageView.setProgress(mSatelliteNumber);
        }else{
            // A progress of -1 is used when no ride is active; the REPAINT_GPS handler uses the
            // same value when GPS is lost.
            mGpsCircleProgressImageView.setProgress(-1);
            if(mGeoPoint == null){
                mGpsTitleIcyclingTextView.setTextColor(getActivity().getResources().getColor(R.color.text_gps_error));
                mGpsLoadingImageView.setVisibility(View.VISIBLE);
                if(mGpsLoadingImageView.getAnimation() == null){
                    mGpsLoadingImageView.startAnimation(mGpsAnimation);
                }
            }else{
                mGpsTitleIcyclingTextView.setTextColor(getActivity().getResources().getColor(R.color.text_description));
                mGpsLoadingImageView.clearAnimation();
                mGpsLoadingImageView.setVisibility(View.GONE);
            }
        }
       
        // Pans only when the position has left the visible area, not on every tick.
        if(isOutOfMap(mGeoPoint)){
            mMap.getController().animateTo(mGeoPoint);
        }
        if(mMyLocationOverlay != null && mGeoPoint != null){
            mMyLocationOverlay.setData(mGeoPoint);
        }
        
        mMap.refresh();
    }
    
    /**
     * Compares the point with the map center, plus or minus half the visible span, on each axis.
     * With a center latitude of 30000000 and a latitude span of 20000, the visible band is
     * 29990000 to 30010000, so 30015000 is out. A null point or map gives false; a
     * NullPointerException from the map gives true, which makes the caller pan.
     */
    private boolean isOutOfMap( GeoPoint point){
        if(point == null || mMap == null){
            return false;
        }else{
            try{
                if(point.getLatitudeE6() > mMap.getMapCenter().getLatitudeE6() + mMap.getLatitudeSpan()/2  || point.getLatitudeE6() < mMap.getMapCenter().getLatitudeE6() - mMap.getLatitudeSpan()/2){
                    return true;
                }else if(point.getLongitudeE6() > mMap.getMapCenter().getLongitudeE6() + mMap.getLongitudeSpan()/2 || point.getLongitudeE6() < mMap.getMapCenter().getLongitudeE6() - mMap.getLongitudeSpan()/2){
                    return true;
                }
            }catch(NullPointerException e){
                return true;
            }
            return false;
        }
    }
    
    /**
     * Builds two-point segments from the route's stored and cached points. Points inside a rest
     * split the track. Each point is projected to screen pixels, and a segment is kept when it
     * lies on screen or crosses the screen edge. An empty route, or fewer than two points, gives
     * an empty list.
     */
    private List<List<GeoPoint>> getDrawLineList(){
        List<RouteLocation> list = new ArrayList<RouteLocation>();
        List<RouteRecord> recordList = new ArrayList<RouteRecord>();
        List<List<GeoPoint>> resultList = new ArrayList<List<GeoPoint>>();
        if(IcyclingApplication.getRouteId() != null && !IcyclingApplication.getRouteId().equalsIgnoreCase("")){
            list =  DbUtils.getInstance().getPoints(IcyclingApplication.getRouteId());
            recordList = DbUtils.getInstance().getRouteRecords(IcyclingApplication.getRouteId());
            if(IcyclingGlobal.getInstance().getCacheLocations() != null && IcyclingGlobal.getInstance().getCacheLocations().size() > 0){
                for(int i = 0 ; i < IcyclingGlobal.getInstance().getCacheLocations().size() ; i++){
                    list.add(IcyclingGlobal.getInstance().getCacheLocations().get(i));
                }
            }

        }
        
        if(list != null && list.size() > 1){
            Projection projection = mMap.getProjection();
            // Uses the map view's size in pixels: a point is on screen when its projected pixel
            // lies within 0 to width and 0 to height, inclusive.
            int width = mMap.getWidth();
            int height = mMap.getHeight();
            Point pointOld = null;
            Point pointNow = new Point();
            GeoPoint oldPoint = null;
            Boolean isOldInBound = false;
            for(int i = 0 ; i < list.size() ; i++){
                RouteLocation location = list.get(i);
                Boolean isValid = true;
                for(RouteRecord routeRecord : recordList){
                    if(StrUtils.LongStringToDate(location.getArrivedTime()).getTime() >= StrUtils.LongStringToDate(routeRecord.getArrivedTime()).getTime() && StrUtils.LongStringToDate(location.getArrivedTime()).getTime() <= StrUtils.LongStringToDate(routeRecord.getLeaveTime()).getTime()){
                        isValid = false;
                        break;
                    }
                }
                if(TrackService.mRestRecord != null && TrackService.mRestRecord.getType() == RouteRecordType.BREAK && 
                        StrUtils.LongStringToDate(location.getArrivedTime()).getTime() >= StrUtils.LongStringToDate(TrackService.mRestRecord.getArrivedTime()).getTime()){
                    isValid = false;
                }
                
                // points recorded during a break split the track
                if(!isValid){
                    pointOld = null;
                    oldPoint = null;
                    continue;
                }
                GeoPoint geoPoint = new GeoPoint((int) (list.get(i).getLatitude() * 1e6), (int) (list.get(i).getLongitude() * 1e6));
                pointNow = projection.toPixels(geoPoint, null);
                boolean isNowInBound = pointNow.x >= 0 && pointNow.x <= width && pointNow.y >= 0 && pointNow.y <= height;
                // With an anchor set, an off-screen point adds a segment only if the anchor was on
                // screen, then becomes the anchor. An on-screen point adds a segment from the
                // anchor, wherever the anchor is, then becomes the anchor. For points on, on, off,
                // off, on, this gives segments 1 to 2, 2 to 3, then 4 to 5, with none for 3 to 4.
                if(pointOld != null){
                    if(!isNowInBound){
                        if(isOldInBound){
                            List<GeoPoint> lineList = new ArrayList<GeoPoint>();
                            lineList.add(oldPoint);
                            lineList.add(new GeoPoint((int) (list.get(i).getLatitude() * 1e6), (int) (list.get(i).getLongitude() * 1e6)));
                            resultList.add(lineList);
                        }
                        pointOld = pointNow;
                        oldPoint = new GeoPoint((int) (list.get(i).getLatitude() * 1e6), (int) (list.get(i).getLongitude() * 1e6));
                        isOldInBound = false;
                    }else{
                        // skip points closer than a few pixels to the previous one
                        if(Math.abs(pointOld.x - pointNow.x) > 2 || Math.abs(pointOld.y - pointNow.y)> 2){
                            // For an anchor at pixel (100,100), a new point at (102,101) is
                            // skipped and the anchor stays. A slow crawl therefore still draws
                            // once the gap grows past 2 pixels.
                            List<GeoPoint> lineList = new ArrayList<GeoPoint>();
                            lineList.add(oldPoint);
                            lineList.add(new GeoPoint((int) (list.get(i).getLatitude() * 1e6), (int) (list.get(i).getLongitude() * 1e6)));
                            resultList.add(lineList);
                            pointOld = pointNow;
                            oldPoint = new GeoPoint((int) (list.get(i).getLatitude() * 1e6), (int) (list.get(i).getLongitude() * 1e6));
                            isOldInBound = true;
                        }
                    }
                }else{
                    // First valid point after a start or a break: it only sets the anchor, and
                    // whether it is on screen, and draws nothing.
                    pointOld = pointNow;
                    oldPoint = new GeoPoint((int) (list.get(i).getLatitude() * 1e6), (int) (list.get(i).getLongitude() * 1e6));
                    isOldInBound = isNowInBound;
                }
            }
        }
        return resultList;
    }
    
    /**
     * Index 0 highlights the panel dot; any other index highlights the map dot.
     */
    private void setTabSpot(int index) {
        if (index == 0) {
            mPanelTabSpotImageView.setImageDrawable(IcyclingApplication.getInstance().getResources().getDrawable(R.drawable.img_tab_spot_selected));
            mMapTabSpotImageView.setImageDrawable(IcyclingApplication.getInstance().getResources().getDrawable(R.drawable.img_tab_spot));
        } else {
            mPanelTabSpotImageView.setImageDrawable(IcyclingApplication.getInstance().getResources().getDrawable(R.drawable.img_tab_spot));
            mMapTabSpotImageView.setImageDrawable(IcyclingApplication.getInstance().getResources().getDrawable(R.drawable.img_tab_spot_selected));
        }
    }

    /**
     * Starts the finish flow: it shows the wait dialog and animates the map. A capture then comes
     * either from onMapAnimationFinish via mIsFinish or from the 3-second fallback below, and
     * onGetCurrentMap opens FinishActivity.
     */
    private void goToFinishActivity(){
        mWaitDialog.show();
        // With bounds, the my-location marker is removed for the snapshot, and the map zooms to
        // fit the bounds. The center is their midpoint by integer averaging, so latitudes 30300000
        // and 30100000 give 30200000.
        if(mPtLBPoint != null && mPtRTPoint != null){
            mMap.getOverlays().remove(mMyLocationOverlay);
            MKMapStatus mapStatus = new MKMapStatus();
            mapStatus.zoom = mMap.getZoomToBound(mPtLBPoint, mPtRTPoint, 500, 250);
            mapStatus.targetGeo = new GeoPoint((mPtLBPoint.getLatitudeE6() + mPtRTPoint.getLatitudeE6()) / 2, (mPtLBPoint.getLongitudeE6() + mPtRTPoint.getLongitudeE6()) / 2);
            mMap.getController().setMapStatusWithAnimation(mapStatus);
            mIsGetCurrentMap = false;
        }else{
            // Without bounds, only the center moves, to the current position.
            MKMapStatus mapStatus = new MKMapStatus();
            mapStatus.targetGeo =  mGeoPoint;
            mMap.getController().setMapStatusWithAnimation(mapStatus);
            mIsGetCurrentMap = false;
        }
        mIsFinish = true;
        
        Handler handler = new Handler();
        // Fallback if no capture has arrived within 3 seconds: it adds a marker at the current
        // position, refreshes the map and captures.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                if(!mIsGetCurrentMap){
                    mPointOverlay.setPoint(mGeoPoint);
                    mMap.refresh();
                    mMap.getCurrentMap();
                }
            }
        }, 3000);
        
    }
    
    /**
     * Uses the red title colors while riding and the normal set on a break. A missing color
     * resource is only logged.
     */
    private void setButtonTextColorWithRiding(Boolean isRiding){
        if(isRiding){
            try {
                ColorStateList csl = getActivity().getBaseContext().getResources().getColorStateList(R.color.btn_title_red_color);
                mStartOrStopButton.setTextColor(csl);
            } catch (Resources.NotFoundException e) {
                Logger.w(TAG, "Button XML file not found");
                e.printStackTrace();
            }
        }else{
            try {
                ColorStateList csl = getActivity().getBaseContext().getResources().getColorStateList(R.color.btn_title_color);
                mStartOrStopButton.setTextColor(csl);
            } catch (Resources.NotFoundException e) {
                Logger.w(TAG, "Button XML file not found");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Checks only that the GPS provider is enabled. If it is not, offers to open the location
     * settings, falls back to the general settings screen when no activity handles the first, and
     * ignores a second failure.
     */
    private void testGps() {
        LocationManager alm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);  
        if (!alm.isProviderEnabled(LocationManager.GPS_PROVIDER)){  
            String title = getResources().getString(R.string.gps_setting);
            String content = getResources().getString(R.string.gps_text);
            mGpsDialog = new CustomDialog(getActivity(), title, content, "取消", new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGpsDialog.dismiss();
                }
            },"打开",new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGpsDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch(ActivityNotFoundException ex) {
                        intent.setAction("android.settings.SETTINGS");
                        try{
                            startActivity(intent);
                        } catch(Exception e) {
                        }
                    }
                }
            });
            mGpsDialog.show();
        }  
    }
    
    /**
     * Runs on the Timer's own thread once a second. It copies route figures and the last location
     * into the fragment's fields, widens the bounds and moves mGeoPoint into mOldPoint. It then
     * hands a REPAINT message to mHandler, so all view work happens on the handler's thread.
     */
    class RidingTimerTask extends TimerTask{
        @Override
        public void run() {
            if(IcyclingApplication.isOnRiding()){
                Route route = IcyclingGlobal.getInstance().getCurrentRoute();

                if(route != null){
                    // The distance before this tick picks the message. Unchanged gives
                    // REPAINT_TIME, which skips the line drawing in updateUI; changed gives
                    // REPAINT_UI.
                    double tempDistance = mDistance;
                    mDistance = route.getTotalDistance();
                    mTotalTime = -(StrUtils.compareToNow(route.getCreatedTime()))/1000;
                    if(TrackService.mRestRecord != null && TrackService.mRestRecord.getType() == RouteRecordType.BREAK){
                        mBreakTime = route.getBreakTime() + -(StrUtils.compareToNow(TrackService.mRestRecord.getArrivedTime()))/1000;
                    }else {
                        mBreakTime = route.getBreakTime();
                    }
                    
                    Message msg = mHandler.obtainMessage();
                    if(tempDistance == mDistance){
                        msg.what = REPAINT_TIME;
                    }else {
                        msg.what = REPAINT_UI;
                    }
                    RouteLocation lastUpdateLocation = IcyclingGlobal.getInstance().getRouteLastLocation();
                    if(lastUpdateLocation != null){
                        // A negative satellite count is treated as 0.
                        if(lastUpdateLocation.getSatelliteNumber() >= 0){
                            mSatelliteNumber = lastUpdateLocation.getSatelliteNumber();
                        } else {
                            mSatelliteNumber = 0;
                        }
                        mSpeed = lastUpdateLocation.getSpeed();
                        // The previous position is copied into a new object, since mGeoPoint is
                        // replaced on each tick.
                        if(mGeoPoint != null){
                            mOldPoint = new GeoPoint(mGeoPoint.getLatitudeE6(), mGeoPoint.getLongitudeE6());
                        }
                        
                        mGeoPoint = new GeoPoint((int) (lastUpdateLocation.getLatitude() * 1e6), (int) (lastUpdateLocation.getLongitude() * 1e6));
                        // Same bounds update as in resetMap, so each tick keeps widening the box
                        // with the newest position.
                        if(mPtLBPoint == null){
                            mPtLBPoint = new GeoPoint( (int) (lastUpdateLocation.getLatitude() * 1e6), (int) (lastUpdateLocation.getLongitude() * 1e6));
                        }
                        if(mPtRTPoint == null){
                            mPtRTPoint = new GeoPoint((int)(lastUpdateLocation.getLatitude() * 1e6), (int)(lastUpdateLocation.getLongitude() *1e6));
                        }
                        if(mPtLBPoint != null){
                            if((int) (lastUpdateLocation.getLatitude() * 1e6) > mPtLBPoint.getLatitudeE6()){
                                mPtLBPoint.setLatitudeE6((int) (lastUpdateLocation.getLatitude() * 1e6));
                            }
                            if((int) (lastUpdateLocation.getLongitude() * 1e6) < mPtLBPoint.getLongitudeE6()){
                                mPtLBPoint.setLongitudeE6((int) (lastUpdateLocation.getLongitude() * 1e6));
                            }
                        }
                        if(mPtRTPoint != null){
                            if((int) (lastUpdateLocation.getLatitude() * 1e6) < mPtRTPoint.getLatitudeE6()){
                                mPtRTPoint.setLatitudeE6((int)(lastUpdateLocation.getLatitude() * 1e6));
                            }
                            if((int) (lastUpdateLocation.getLongitude() * 1e6) > mPtRTPoint.getLongitudeE6()){
                                mPtRTPoint.setLongitudeE6((int)(lastUpdateLocation.getLongitude() *1e6));
                            }
                        }
                    }
                    mAverSpeed = (float) route.getAvgSpeed();
                    mTopSpeed  = (float) route.getTopSpeed();
                    
                    mHandler.sendMessage(msg);
                }
            }
            
        }
        
    }
    
    /**
     * Turns TrackService broadcasts into handler messages, with the Boolean extra in msg.obj; a
     * missing extra reads as false.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(TrackService.REFRESH_RIDING_OR_STOP_ACTION)){
                Message msg = mHandler.obtainMessage();
                msg.what = REPAINT_STATUS;
                msg.obj = intent.getBooleanExtra( TrackService.DATA_RIDING_STATUS, false );
                mHandler.sendMessage(msg);
            }else if(intent.getAction().equalsIgnoreCase(TrackService.REFRESH_GPS_ACTION)){
                Message msg = mHandler.obtainMessage();
                msg.what = REPAINT_GPS;
                msg.obj = intent.getBooleanExtra( TrackService.DATA_GPS_STATUS, false );
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Bound to the looper of the thread that creates the fragment. Messages from RidingTimerTask
     * and from the receiver are handled there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case REPAINT_UI:
                    repaintUI();
                    break;
                case REPAINT_TIME:
                    repaintTime();
                    break;
                case REPAINT_STATUS:
                    // Riding-state changes are only logged.
                    boolean isRiding = (Boolean) msg.obj;
                    if(isRiding){
                        Logger.w("Ride statu","change to riding");
                    }else {
                        Logger.w("Ride statu","change to rest");
                    }
                    break;
                case REPAINT_GPS:
                    boolean hasGPS = (Boolean) msg.obj;
                    // When GPS is lost, the indicator gets progress -1 and the error color, and
                    // the spinner is hidden. Nothing is done here when GPS returns; while riding,
                    // the next tick repaints the indicator.
                    if(!hasGPS){
                        mGpsCircleProgressImageView.setProgress(-1);
                        mGpsTitleIcyclingTextView.setTextColor(getActivity().getResources().getColor(R.color.text_gps_error));
                        mGpsLoadingImageView.clearAnimation();
                        mGpsLoadingImageView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * One-shot locate before a ride. The first non-null location unregisters this callback and
     * stops the client if no callbacks remain. It then sets the GPS title to the normal color and
     * centers the map on that location.
     */
    private TrackLocationManager.LocationCallBack mLocationCallBack = new TrackLocationManager.LocationCallBack() {
        
        @Override
        public void onReceiveLocation(final BDLocation location) {
            if(location != null){
                TrackLocationManager.getInstance().removeCallback(mLocationCallBack);
                if(TrackLocationManager.getInstance().callBackSize() == 0){
                    TrackLocationManager.getInstance().stopLocClient();
                }
                mGpsTitleIcyclingTextView.setTextColor(getActivity().getResources().getColor(R.color.text_description));
                mGpsLoadingImageView.clearAnimation();
                mGpsLoadingImageView.setVisibility(View.GONE);
                if(mMyLocationOverlay != null){
                    mGeoPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
                            (int) (location.getLongitude() * 1E6));
                    mMyLocationOverlay.setData(mGeoPoint);
                    mMap.getController().setCenter(mGeoPoint);
                    mMap.refresh();
                }
            }
        }
    };
    
    /**
     * Holds the route markers: the start, both ends of each gap, and pause positions.
     */
    class PointOverlay extends ItemizedOverlay<OverlayItem> {
        
        public PointOverlay(Drawable marker, MapView mapView) {
            super(marker, mapView);
        }

        /**
         * A tap on a marker is consumed and only printed.
         */
        @Override
        protected boolean onTap(int index) {
            System.out.println("item onTap: " + index);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            super.onTap(pt, mapView);
            return false;
        }
        
        /**
         * Each call adds a new marker, even at a position already marked; null is ignored. Markers
         * are cleared only by the removeAll calls in clearMap and in the map callbacks.
         */
        public void setPoint(GeoPoint geoPoint){
            if(geoPoint != null){

                OverlayItem item = new OverlayItem(geoPoint,"","");
                item.setAnchor(1);
                addItem(item);
            }
        }
    }
    
    /**
     * Holds the single marker for the current position.
     */
    class CustomMyLocationOverlay extends ItemizedOverlay<OverlayItem> {

        public CustomMyLocationOverlay(Drawable marker, MapView mapView) {
            super(marker, mapView);
        }

        @Override
        protected boolean onTap(int index) {
            return true;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            super.onTap(pt, mapView);
            return false;
        }
        
        /**
         * Keeps exactly one item. More than one are cleared and a new one is added; a single item
         * is moved and updated; with none, a new item is added. A null position leaves the marker
         * unchanged.
         */
        public void setData(GeoPoint geoPoint){
            if(geoPoint == null){
                return;
            }
            if(getAllItem().size() > 1){
                removeAll();
            }
            if(getAllItem().size() == 1){
                OverlayItem item = getItem(0);
                item.setGeoPoint(geoPoint);
                updateItem(item);
            }
            if(getAllItem().size() == 0){

                OverlayItem item = new OverlayItem(geoPoint,"","");
                Logger.i(TAG, "Point : " + geoPoint.getLatitudeE6() + "," + geoPoint.getLongitudeE6());
                item.setAnchor(1);
                addItem(item);
            }
        }
    }
    
    /**
     * Draws each segment as its own polyline graphic with one shared symbol: width 5, color RGB
     * 107, 100, 255, fully opaque.
     */
    class LineOverlay extends GraphicsOverlay {
        Symbol lineSymbol = new Symbol();
        public LineOverlay(MapView mapView) {
            super(mapView);
            Symbol.Color color = lineSymbol.new Color();
            color.red = 107;
            color.green = 100;
            color.blue = 255;
            color.alpha = 255;
            lineSymbol.setLineSymbol(color, 5);
        }
        /**
         * Null ends and zero-distance pairs are skipped; checkValidate returns true for a zero
         * distance, and true means skip.
         */
        public void addLine(GeoPoint start, GeoPoint end){
            if(start != null && end != null){
                if(checkValidate(start, end)){
                    return;
                }
                GeoPoint[] linePoints = {start, end};
                Geometry lineGeometry = new Geometry();
                lineGeometry.setPolyLine(linePoints);
                Graphic lineGraphic = new Graphic(lineGeometry,lineSymbol);
                setData(lineGraphic);
                
            }
            
        }
        private Boolean checkValidate(GeoPoint start, GeoPoint end){
            // Only an exactly zero distance is rejected; any nonzero length is drawn.
            double distance = DistanceUtil.getDistance(start, end);
            if(distance == 0){
                return true;
            }
            return false;
        }
    }
    
   /**
    * Schedules two wake-up reminders at 10:00 UTC+8, about 10 and 30 days after today, replacing
    * any set earlier.
    */
   private void setAlarm(){
        Intent intent10 = new Intent(ReminderAlarmReceiver.REMINDER_TEN);
        Intent intent30 = new Intent(ReminderAlarmReceiver.REMINDER_THIRTY);
        
        long time10;
        long time30;
        long oneHourTime = 3600 * 1000L;
        // Truncates the current time, shifted to UTC+8, to a whole number of days, which gives
        // the UTC+8 midnight that starts the current UTC+8 day.
        long thisTime = (System.currentTimeMillis() + 8 * oneHourTime)/(1000 * 3600 * 24) * 1000  * 3600 * 24 - 8 * oneHourTime;
       
        // hour of day in UTC+8; after 10 o'clock the reminders move one day later
        long hourOfDay =  ((System.currentTimeMillis()/(1000 * 3600) % 24) + 8) % 24;
        // At 09:30 UTC+8, the reminders fall 10 and 30 days after today's midnight, plus 10 hours.
        // At 15:00, the 264 and 744 hours below move each reminder one more day, so both stay at
        // 10:00. UTC hour 20 gives (20 + 8) % 24 = 4, so it is still the morning case.
        if(hourOfDay < 10){
            // 240 hours is 10 days, so this is 10 days plus 10 hours after that midnight, 10:00
            // UTC+8. 720 hours is 30 days.
            time10 = thisTime + 240 * oneHourTime + 10 * oneHourTime;
            time30 = thisTime + 720 * oneHourTime + 10 * oneHourTime;
        }else{
            // 264 and 744 hours are 11 and 31 days.
            time10 = thisTime + 264 * oneHourTime + 10 * oneHourTime;
            time30 = thisTime + 744 * oneHourTime + 10 * oneHourTime;
        }
       
        // Both pending intents use request code 0 but have different actions, so Android keeps
        // them separate. Calling cancel and then set replaces a reminder from an earlier ride
        // start.
        PendingIntent sender10 = PendingIntent.getBroadcast(getActivity(), 0,
                intent10, 0);
        PendingIntent sender30 = PendingIntent.getBroadcast(getActivity(), 0,
                intent30, PendingIntent.FLAG_UPDATE_CURRENT);

      
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender10);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time10 , sender10);
        
        alarmManager.cancel(sender30);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time30 , sender30);
    }
   
   /**
    * Checks the state left from a previous run when the fragment is created. If the application
    * still says riding: a missing route resets everything; a route with distance is put on a
    * break, made current and flagged for the save-or-discard dialog; a route with zero distance is
    * deleted and everything reset. Not riding resets the flags, the route id and the current route
    * as well.
    */
   private void checkKillRecord() {
       if (IcyclingApplication.isOnRiding()) {
           Route lastRoute = DbUtils.getInstance().getRoute(IcyclingApplication.getRouteId());
           if (lastRoute == null || lastRoute.getRouteId() == null || lastRoute.getRouteId().equalsIgnoreCase("")) {
               IcyclingApplication.setIsRiding(false);
               IcyclingApplication.setIsBreaking(false);
               IcyclingApplication.setRouteId("");
               IcyclingGlobal.getInstance().setCurrentRoute(new Route());
               mIsShowRecord = false;
           } else {
               if (lastRoute.getTotalDistance() > 0) {
                   IcyclingApplication.setIsBreaking(true);
                   IcyclingGlobal.getInstance().setCurrentRoute(lastRoute);
                   mIsShowRecord = true;
               } else {
                   DbUtils.getInstance().deleteRoute(IcyclingApplication.getRouteId());
                   IcyclingApplication.setIsRiding(false);
                   IcyclingApplication.setIsBreaking(false);
                   IcyclingApplication.setRouteId("");
                   IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                   mIsShowRecord = false;
               }
           }
       } else {
           IcyclingApplication.setIsRiding(false);
           IcyclingApplication.setIsBreaking(false);
           IcyclingApplication.setRouteId("");
           IcyclingGlobal.getInstance().setCurrentRoute(new Route());
           mIsShowRecord = false;
       }
    }
}
