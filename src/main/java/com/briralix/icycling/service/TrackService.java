/*
 * Records a bike ride as an Android service. Each location fix from the shared
 * TrackLocationManager singleton passes accuracy, speed and jitter filters in onReceiveLocation,
 * then updates running totals and is cached in mLocationList, which is flushed to the database in
 * batches; saveToDB rewrites the route summary after every stored fix. Rest and pause intervals
 * are route records, held open in the static mRestRecord and closed into mPathway by
 * createRouteRecord, driven by user broadcasts and by the minute-long autoRiding check. Foreground
 * status comes from an ongoing notification started through reflection, and a background thread
 * restarts the location client when fixes stop arriving.
 */
package com.briralix.icycling.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.FinishActivity;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteLocation;
import com.briralix.icycling.model.RouteRecord;
import com.briralix.icycling.model.RouteRecordType;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.Logger;
import com.briralix.icycling.util.NetUtils;
import com.briralix.icycling.util.StrUtils;
import com.baidu.location.BDLocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackService extends Service implements TrackLocationManager.LocationCallBack {
    /** Log tag for this class. */
    private static final String TAG = TrackService.class.getName();

    /**
     * Largest accepted fix radius: fixes whose BDLocation radius exceeds this are dropped in
     * onReceiveLocation before any distance is computed.
     */
    public static final double DEFAULT_MIN_ACCURACY = 100.0;
    /**
     * Broadcast by repaintRidingStatus so the UI can switch between riding and resting; the
     * boolean extra DATA_RIDING_STATUS carries the new state.
     */
    public static final String REFRESH_RIDING_OR_STOP_ACTION = "com.briralix.icycling.service.riding.or.stop";
    /**
     * Broadcast on every callback with DATA_GPS_STATUS set to whether a GPS or network fix was
     * received.
     */
    public static final String REFRESH_GPS_ACTION = "com.briralix.icycling.service.riding.gps";
    /**
     * Received from the UI; each broadcast toggles a user pause through createRouteRecord with
     * type BREAK.
     */
    public static final String USER_RIDING_OR_STOP_ACTION = "com.briralix.icycling.service.user.riding.or.stop";
    /**
     * Received from the UI to end the ride; the DATA_IS_SAVING extra chooses between saving and
     * deleting the route.
     */
    public static final String USER_END_ACTION = "com.briralix.icycling.service.user.end";
    public static final String END_ACTION = "com.briralix.icycling.service.end";
    public static final String DATA_RIDING_STATUS = "DATA_RIDING_STATUS";
    public static final String DATA_GPS_STATUS = "DATA_GPS_STATUS";
    public static final String DATA_IS_SAVING = "DATA_IS_SAVING";
    /** Point records cached in application. */
    private List<RouteLocation> mLocationList;

    /**
     * If user break, this is start time of break interval if user is not break,
     * that value is null.
     */
    public static RouteRecord mRestRecord = null;
    /** Current location. */
    private RouteLocation mCurrentLocation;
    /** Route records in this riding. */
    private List<RouteRecord> mPathway;
    /** Total distance. */
    private double mTotalDistance = 0l;
    /** Total riding time. */
    private long mTotalTime = 0l;
    /** Rest time. */
    private long mRestTime = 0l;
    /** Break time. */
    private long mBreakTime = 0l;
    /** Top speed. */
    private double mTopSpeed = 0l;
    /** Total calorie. */
    private double mCalorie = 0;
    /** Last location accuracy. */
    private float mAccuracy;

    /** Route creation time. */
    private String mCreateTime;

    /**
     * Polls for stalled location updates while a ride is on; created in onCreate and interrupted
     * in onDestroy.
     */
    private LocationCheckThread mCheckThread;

    /** Start foreground. */
    private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
    /**
     * Parameter types used to look up startForeground(int, Notification) by reflection in
     * initForeground.
     */
    private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
    /**
     * Parameter types for stopForeground(boolean); setForeground takes the same single boolean.
     */
    private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

    /**
     * Used only by the setForeground fallback path, to post and cancel the notification directly.
     */
    private NotificationManager mNM;
    /**
     * Reflected platform methods; initForeground fills either the start/stop pair or, failing
     * that, mSetForeground.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call, so their contents are overwritten before
     * each invoke.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /** Wake lock held while riding. */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Application-wide holder of the current Route and cached locations; set in initData and
     * cleared first in onDestroy.
     */
    private IcyclingGlobal mGlobal;

    /**
     * Shared singleton also used by other callbacks, so this service only removes its own callback
     * when destroyed.
     */
    private TrackLocationManager mTrackLocationManager;

    /**
     * Jitter filter applies only when the previous fix radius exceeds this value; sharper fixes
     * are never dropped for small moves.
     */
    public static final double DEFAULT_FILTER_ACCURACY = 30.0;

    /**
     * Minimum distance per minute that counts as riding in autoRiding; for 120 seconds of samples
     * the threshold is (120 / 60) * 0.05 = 0.1.
     */
    public static final double DEFAULT_RIDING_DISTANCE = 0.05;

    /**
     * Message code posted by LocationCheckThread so the location client is restarted on the
     * handler's thread, not the worker thread.
     */
    public static final int START_LOCATION_CLIENT = 1;

    /**
     * Start of the current auto-riding window; autoRiding runs once at least 60 seconds have
     * passed since this time.
     */
    private long mAutoRidingCaculateTime = 0;

    /**
     * Wall-clock time of the last GPS or network fix; stays 0 until the first one, which keeps
     * LocationCheckThread from acting before any fix.
     */
    private long mLastLocationTime = 0;

    /**
     * Fixes collected during the current auto-riding window; cleared whenever autoRiding evaluates
     * it or a pause ends.
     */
    private List<RouteLocation> mMinData = new ArrayList<RouteLocation>();

    /** Rider weight used for calorie calculation. */
    private int mWeight = 50;
    
    /**
     * Upper bound on the computed speed between consecutive fixes; a larger value means the fix is
     * discarded as a jump.
     */
    private static final int MAX_SPEED = 200;
    
    /**
     * Registered in initReceiver and unregistered in onDestroy; handles the two user actions sent
     * by the UI.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Action names are compared ignoring case, so a differently cased action still
            // matches.
            if (intent.getAction().equalsIgnoreCase(USER_RIDING_OR_STOP_ACTION)) {
                // createRouteRecord ignores a null location, so a pause toggle before the first
                // accepted fix has no effect.
                createRouteRecord(mCurrentLocation, RouteRecordType.BREAK);

            } else if (intent.getAction().equalsIgnoreCase(USER_END_ACTION)) {
                // Closes any open rest or pause record and adds the END record before the totals
                // are written; skipped entirely if no fix was ever accepted.
                createRouteRecord(mCurrentLocation, RouteRecordType.END);
                Boolean isSaving = false;
                if (intent != null && intent.getExtras() != null) {
                    isSaving = intent.getExtras().getBoolean(DATA_IS_SAVING, false);
                }
                // Saving passes end = true so saveToDB also flushes the remaining cached points;
                // otherwise the route row created in initData is deleted.
                if (isSaving) {
                    saveToDB(isSaving);
                } else {
                    DbUtils.getInstance().deleteRoute(IcyclingApplication.getRouteId());
                }
                mLocationList.clear();

                // Resets the shared route state so a later ride starts with an empty Route, no
                // route id and no cached locations.
                IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                IcyclingApplication.setRouteId("");
                IcyclingGlobal.getInstance().setCacheLocations(null);
                Intent finishIntent = new Intent();
                finishIntent.setAction(FinishActivity.FINISH_SAVE);
                sendBroadcast(finishIntent);
                
                // Stopping the service triggers onDestroy, which releases the location client,
                // wake lock, foreground state and receiver.
                TrackService.this.stopSelf();
            }
        }
    };

    /**
     * Built when the service object is constructed, so it handles messages on that thread's
     * looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_LOCATION_CLIENT:
                    // Restarts location updates after LocationCheckThread finds them stalled.
                    TrackLocationManager.getInstance().startLocClient();
                    break;

            }
        }
    };

    @Override
    public void onCreate() {
        // initData runs first so the route id, cache list and mGlobal exist before location
        // callbacks are registered in initLocation.
        initData();
        initLocation();
        // initForeground must precede sendNotification, because startForegroundCompat invokes the
        // Method fields it looks up.
        initForeground();
        // Type 1 shows the riding text and puts the service in the foreground.
        sendNotification(1);
        if (IcyclingApplication.isNotifyPower()) {
            acquireWakeLock(true);
        }
        initReceiver();
        // The thread loops only while IcyclingApplication.isOnRiding() is true, so riding must
        // already be flagged for it to keep polling.
        mCheckThread = new LocationCheckThread();
        mCheckThread.start();
    }

    @Override
    public void onDestroy() {
        mGlobal = null;
        // All cleanup, including wake lock, foreground state, receiver and thread, happens only
        // when initLocation had set the manager.
        if (mTrackLocationManager != null) {
            mTrackLocationManager.removeCallback(this);
            // The client is stopped only when no other callback remains on the shared manager.
            if (TrackLocationManager.getInstance().callBackSize() == 0) {
                TrackLocationManager.getInstance().stopLocClient();
            }

            mTrackLocationManager.unregisterLocationListener();
            // Passing false releases the lock if held and drops it, so it is recreated on the next
            // acquire.
            acquireWakeLock(false);
            stopForegroundCompat(IcyclingApplication.mNotificationId);
            unregisterReceiver(mBroadcastReceiver);
            if (mCheckThread != null) {
                mCheckThread.interrupt();
                mCheckThread = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Listens only for the user pause toggle and the end action; other broadcasts from this
     * service are not received here.
     */
    private void initReceiver() {
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(USER_RIDING_OR_STOP_ACTION);
        intentToReceiveFilter.addAction(USER_END_ACTION);
        registerReceiver(mBroadcastReceiver, intentToReceiveFilter);
    }

    private void initLocation() {

        // Adds this service as a callback, registers the manager's listener, then starts the
        // client, so fixes begin arriving in onReceiveLocation.
        mTrackLocationManager = TrackLocationManager.getInstance();
        mTrackLocationManager.addCallback(this);
        mTrackLocationManager.registerLocationListener();
        mTrackLocationManager.startLocClient();
    }

    /**
     * Initialize resource and data.
     */
    private void initData() {
        // A fresh list is published to mGlobal as the cache, so other code reads the same points
        // before they are flushed.
        mLocationList = new ArrayList<RouteLocation>();
        mPathway = new ArrayList<RouteRecord>();

        mGlobal = IcyclingGlobal.getInstance();

        // mCreateTime is the ride start; saveToDB measures total time from it and the START record
        // uses it as both arrival and leave time.
        mCreateTime = StrUtils.dateToString(new Date());
        mRestTime = 0l;
        mBreakTime = 0l;
        mAutoRidingCaculateTime = System.currentTimeMillis();
        // A new random route id is stored application-wide; every RouteLocation created later
        // copies it.
        IcyclingApplication.setRouteId(StrUtils.uuid());
        Route route = new Route();
        route.setRouteId(IcyclingApplication.getRouteId());
        route.setCreatedTime(mCreateTime);
        mGlobal.setCurrentRoute(route);
        mGlobal.setCacheLocations(mLocationList);
        // The route row is written now, so saveToDB can later update it or the end action can
        // delete it.
        DbUtils.getInstance().saveRoute(route);
    }

    /**
     * Repaint riding status UI.
     */
    private void repaintRidingStatus(boolean ridingOrStop) {
        // Each call toggles the REST record: the first call opens it, the next closes and stores
        // it, so calls must alternate with ridingOrStop.
        createRouteRecord(mCurrentLocation, RouteRecordType.REST);
        Intent intent = new Intent();
        intent.setAction(REFRESH_RIDING_OR_STOP_ACTION);
        intent.putExtra(DATA_RIDING_STATUS, ridingOrStop);
        sendBroadcast(intent);
    }

    /**
     * Repaint GPS status UI.
     * 
     * @param isHave
     *            whether receive location
     */
    private void repaintGPSStatus(boolean isHave) {
        // Sent on every callback, including null or unusable fixes, so the UI sees a loss of
        // signal at once.
        Intent intent = new Intent();
        intent.setAction(REFRESH_GPS_ACTION);
        intent.putExtra(DATA_GPS_STATUS, isHave);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work starts in onCreate, so extra start requests do nothing, and the system does not
        // recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients talk to the service only through broadcasts.
        return null;
    }

    /**
     * Rounds to at most five decimals with US symbols so the dot separator always parses back with
     * Double.valueOf; for example 0.1234567 becomes 0.12346.
     */
    private static Double formatDistance(double distance) {
        DecimalFormat format = new DecimalFormat("0.#####", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(5);
        return Double.valueOf(format.format(distance));
    }

    /**
     * Filters each fix in order: usable type, radius, speed, zero duration, jitter. A dropped fix
     * only copies its satellite count onto the last cached point, and an accepted fix updates
     * totals, caches the point and saves the summary.
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

        if (bdLocation == null) {
            repaintGPSStatus(false);
            return;
        }

        int gpsType = bdLocation.getLocType();
        // Only GPS and network fixes count; any other location type is reported as no signal and
        // ignored.
        if (gpsType == BDLocation.TypeGpsLocation || gpsType == BDLocation.TypeNetWorkLocation) {
            repaintGPSStatus(true);
        } else {
            repaintGPSStatus(false);
            return;
        }

        // Set before the riding check, so LocationCheckThread sees live updates even while no ride
        // is recorded.
        mLastLocationTime = System.currentTimeMillis();

        // create current location
        if (IcyclingApplication.isOnRiding()) {

            RouteLocation location = createRouteLocation(bdLocation);
            // A radius above 100 is too coarse to store; the fix is dropped before it can affect
            // distance or the auto-riding window.
            if (bdLocation.getRadius() > DEFAULT_MIN_ACCURACY) {
                if (mLocationList != null && mLocationList.size() > 0) {
                    mLocationList.get(mLocationList.size() - 1).setSatelliteNumber(
                            bdLocation.getSatelliteNumber());
                }

                return;
            }

            // Not the first point, caculate distance
            double distance = 0;
            double speed = 0;
            long ss = 0;
            if (mCurrentLocation != null) {
                // Distance from the previous accepted point, rounded by formatDistance.
                distance = formatDistance(StrUtils.distance(mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude(), location.getLatitude(),
                        location.getLongitude()));
                // Seconds between the two arrival timestamps, which createRouteLocation sets from
                // the device clock at creation.
                ss = StrUtils.calculateTime(mCurrentLocation.getArrivedTime(),
                        location.getArrivedTime());

                // Because distance is a double, ss of 0 yields Infinity or NaN rather than an
                // exception; Infinity is caught by the MAX_SPEED check and NaN by the ss check.
                // For example 0.5 over 60 gives 30.
                speed = (distance / ss) * 3600;
                if (speed > MAX_SPEED) {
                    if (mLocationList != null && mLocationList.size() > 0) {
                        mLocationList.get(mLocationList.size() - 1).setSatelliteNumber(
                                bdLocation.getSatelliteNumber());
                    }

                    return;
                }

                // duration time is 0
                if (ss == 0) {
                    if (mLocationList != null && mLocationList.size() > 0) {
                        mLocationList.get(mLocationList.size() - 1).setSatelliteNumber(
                                bdLocation.getSatelliteNumber());
                    }

                    return;
                }

                // Jitter filter: a move shorter than the previous fix's radius is dropped when
                // that radius exceeds 30; with a radius of 50, a distance of 0.02 gives 20 < 50
                // and is dropped.
                if (distance * 1000 < mAccuracy && distance > 0
                        && mAccuracy > DEFAULT_FILTER_ACCURACY

                ) {
                    if (mLocationList != null && mLocationList.size() > 0) {
                        mLocationList.get(mLocationList.size() - 1).setSatelliteNumber(
                                bdLocation.getSatelliteNumber());
                    }

                    return;
                }
                
                // A reported speed of 0 is replaced by the computed speed, and a reported speed
                // above it is capped to it, so the stored speed never exceeds the distance-based
                // value.
                if (location.getSpeed() == 0) {
                    location.setSpeed((float) speed);
                } else if (location.getSpeed() > speed) {
                    location.setSpeed((float) speed);
                }
                
            } else {
                // The first point is riding start.When a route record start,
                // myRestRecord is null, so put it in here
                createRouteRecord(location, RouteRecordType.START);
                // The auto-riding window is restarted at the first point so the first evaluation
                // covers a full minute of riding.
                mAutoRidingCaculateTime = System.currentTimeMillis();
            }

            // Fixes are collected for automatic rest detection only while auto mode is on and the
            // user has not paused; after 60 seconds autoRiding decides and the window restarts.
            if (IcyclingApplication.isAutoRiding() && !IcyclingApplication.isBreaking()) { // auto
                mMinData.add(location);
                long now = System.currentTimeMillis();
                int s = (int) ((now - mAutoRidingCaculateTime) / 1000);
                if (s >= 60) {
                    autoRiding();
                    mAutoRidingCaculateTime = now;
                }
            }

            // device has not moved, so only update the satellite number of
            // the last point instead of storing this one
            if (mCurrentLocation != null && distance == 0 && mCurrentLocation.getSpeed() == 0
                    && location.getSpeed() == 0) {
                if (mLocationList != null && mLocationList.size() > 0) {
                    mLocationList.get(mLocationList.size() - 1).setSatelliteNumber(
                            bdLocation.getSatelliteNumber());
                }

                return;
            }

            // if rest or pause, pause,top speed, distance remains unchangeable
            if (mRestRecord == null
                    || (mRestRecord != null && mRestRecord.getType() != RouteRecordType.BREAK)) {
                // Totals grow unless a user pause (BREAK) is open; during an automatic REST they
                // still accumulate.
                mTotalDistance += distance;
                // Calories use the computed segment speed and the seconds between fixes; for the
                // first point both are 0, which adds nothing.
                mCalorie += calculateCalorie(speed, ss);
                mGlobal.getCurrentRoute().setTotalCalorie(mCalorie);
                mGlobal.getCurrentRoute().setTotalDistance(mTotalDistance);
                // caculate route top speed
                if (location.getSpeed() > mTopSpeed) {
                    mTopSpeed = location.getSpeed();
                    mGlobal.getCurrentRoute().setTopSpeed(location.getSpeed());
                }

            }

            // pre-save records to DB:
            // 1. for safety, while large riding comes up, clear every 12
            // location.
            // 2. or current location is first location.
            int size = mLocationList.size();
            // More than 12 cached points, or the first point of the ride, flushes the cache before
            // adding, so points reach the database in batches of 13.
            if (size > 12 || mCurrentLocation == null) {
                clearLocationtList();
            }

            mLocationList.add(location);

            // The route summary is rewritten after every stored point, so a crash loses at most
            // the unflushed cached points.
            saveToDB(false);

            mCurrentLocation = location;
            // The radius of this fix becomes the jitter threshold for the next one.
            mAccuracy = bdLocation.getRadius();

        }
    }

    /**
     * Approximates MET from speed as 0.01628 v² − 0.05218 v + 1, clamped to 1..20, then MET *
     * weight * seconds / 3600. At 20 and 10 seconds: MET 6.4684, giving 6.4684 * 50 * 10 / 3600 ≈
     * 0.898; at 40 the MET of about 24.96 is clamped to 20.
     */
    private double calculateCalorie(double speed, long freshness) {
        double MET = 0.01628 * speed * speed - 0.05218 * speed + 1;
		if (MET < 1) {
			MET = 1;
		}
		if (MET > 20) {
			MET = 20;
		}
		double kal = (MET*mWeight*(freshness*1.0)) / (60*60);
		if (kal < 0) {
			kal = 0;
		}
        return kal;
    }

    /*
     * auto rest or riding
     */
    private void autoRiding() {
        // A single point cannot give a distance, so the window is discarded without changing
        // state.
        if (mMinData.size() <= 1) {
            mMinData.clear();
            return;
        }

        double distance = 0.0;

        long durationTime = StrUtils.calculateTime(mMinData.get(0).getArrivedTime(), mMinData.get(
                mMinData.size() - 1).getArrivedTime());
        // The threshold scales with the window's time span, at DEFAULT_RIDING_DISTANCE per minute.
        double thresholdDistance = (durationTime / 60.0) * DEFAULT_RIDING_DISTANCE;

        // Identical or reversed timestamps give no usable span, so no decision is made.
        if (durationTime <= 0) {
            mMinData.clear();
            return;
        }

        // Sums the distance along consecutive points, so back-and-forth movement counts fully.
        for (int i = 0; i < mMinData.size() - 1; i++) {
            distance += formatDistance(StrUtils.distance(mMinData.get(i).getLatitude(), mMinData
                    .get(i).getLongitude(), mMinData.get(i + 1).getLatitude(), mMinData.get(i + 1)
                    .getLongitude()));
        }

        // While riding, covering less than the threshold switches to resting with notification
        // type 3; while resting, covering more switches back with type 1. Equal distance changes
        // nothing.
        if (IcyclingApplication.getRidingOrStop()) {// now is riding, so lest
                                                    // let it become auto rest
            if (distance < thresholdDistance) {
                sendNotification(3);
                IcyclingApplication.setRidingOrStop(false);
                if (IcyclingApplication.isOnRiding()) {
                    // repaintRidingStatus also toggles the REST record, opening it on the switch
                    // to rest and closing it on the switch back.
                    repaintRidingStatus(false);
                }
            }
        } else {
            // if distance bigger than defauled
            if (distance > thresholdDistance) {
                sendNotification(1);
                IcyclingApplication.setRidingOrStop(true);
                if (IcyclingApplication.isOnRiding()) {
                    repaintRidingStatus(true);
                }
            }
        }

        mMinData.clear();

    }

    /**
     * Converts a BDLocation into a RouteLocation tied to the current route, with a new id and the
     * device clock as arrival time.
     */
    private RouteLocation createRouteLocation(BDLocation bd) {
        RouteLocation routeLocation = new RouteLocation();
        routeLocation.setLocationId(StrUtils.uuid());
        routeLocation.setLongitude(bd.getLongitude());
        routeLocation.setLatitude(bd.getLatitude());
        routeLocation.setSatelliteNumber(bd.getSatelliteNumber());
        // An altitude equal to Double.MIN_VALUE is treated as absent and stored as 0; otherwise it
        // is passed through StrUtils.formatDouble.
        routeLocation
                .setAltitude(bd.getAltitude() == Double.MIN_VALUE ? 0 : StrUtils.formatDouble(bd
                        .getAltitude()));
        routeLocation.setSpeed(bd.getSpeed());
        routeLocation.setRouteId(IcyclingApplication.getRouteId());
        routeLocation.setArrivedTime(StrUtils.dateToString(new Date()));
        return routeLocation;
    }

    /**
     * Keeps at most one open interval in mRestRecord. REST and BREAK calls open it if empty and
     * close and store it otherwise, START always appends a record, and END first closes any open
     * record; a null location does nothing.
     */
    private void createRouteRecord(RouteLocation location, RouteRecordType type) {
        if (location == null) {
            return;
        }
        if (RouteRecordType.REST.equals(type)) {
            // make a stop if rest
            if (mRestRecord == null) {
                mRestRecord = new RouteRecord();
                mRestRecord.setArrivedTime(StrUtils.dateToString(new Date()));
                mRestRecord.setLeaveTime(StrUtils.dateToString(new Date()));
                mRestRecord.setType(type.value());
                mRestRecord.setRouteId(location.getRouteId());
                mRestRecord.setLocationId(location.getLocationId());
                mRestRecord.setLongitude(location.getLongitude());
                mRestRecord.setLatitude(location.getLatitude());
                mRestRecord.setDistance(mTotalDistance);
            } else {
                // Closing stores whatever record is open, and mRestRecord returns to null so the
                // next REST call opens a new one.
                mRestRecord.setLeaveTime(StrUtils.dateToString(new Date()));
                mPathway.add(mRestRecord);
                DbUtils.getInstance().addRouteRecord(mRestRecord);
                mRestRecord = null;

            }

        } else if (RouteRecordType.BREAK.equals(type)) {
            // make a start if pause
            if (mRestRecord == null) {
                // Type 2 shows the pausing text on the foreground notification.
                sendNotification(2);
                mRestRecord = new RouteRecord();
                mRestRecord.setArrivedTime(StrUtils.dateToString(new Date()));
                mRestRecord.setLeaveTime(StrUtils.dateToString(new Date()));
                mRestRecord.setType(type.value());
                mRestRecord.setRouteId(location.getRouteId());
                mRestRecord.setLocationId(location.getLocationId());
                mRestRecord.setLongitude(location.getLongitude());
                mRestRecord.setLatitude(location.getLatitude());
                mRestRecord.setDistance(mTotalDistance);
            } else if (mRestRecord.getType().equals(RouteRecordType.REST)) {
                // if user break when he is rest
                createRouteRecord(location, RouteRecordType.REST);
                // Closing the open rest first and then recursing with BREAK leaves mRestRecord
                // null, so the second call opens a fresh pause.
                createRouteRecord(location, RouteRecordType.BREAK);
            } else {
                sendNotification(1);
                mRestRecord.setLeaveTime(StrUtils.dateToString(new Date()));
                mPathway.add(mRestRecord);
                // The summary is saved before the record is written to the database, at the moment
                // the pause ends.
                saveToDB(false);
                DbUtils.getInstance().addRouteRecord(mRestRecord);
                mRestRecord = null;
                // Fixes gathered before the pause are discarded and the auto-riding window
                // restarts, so the pause does not count as resting.
                mMinData.clear();
                mAutoRidingCaculateTime = System.currentTimeMillis();
            }
        } else if (RouteRecordType.START.equals(type)) {
            // make a start if riding
            RouteRecord record = new RouteRecord();
            if (RouteRecordType.START.equals(type)) {
                // The START record is dated at mCreateTime, not at the first fix, so ride time
                // counts from service creation.
                record.setArrivedTime(mCreateTime);
                record.setLeaveTime(mCreateTime);
            } else {
                record.setArrivedTime(StrUtils.dateToString(new Date()));
                record.setLeaveTime(StrUtils.dateToString(new Date()));
            }
            record.setType(type.value());
            record.setRouteId(location.getRouteId());
            record.setLocationId(location.getLocationId());
            record.setLongitude(location.getLongitude());
            record.setLatitude(location.getLatitude());
            record.setDistance(mTotalDistance);
            // riding
            mPathway.add(record);
            // Every record appended to mPathway is also written to the database, keeping both in
            // step.
            DbUtils.getInstance().addRouteRecord(record);

        } else if (RouteRecordType.END.equals(type)) {
            // end of route
            if (mRestRecord == null) {
                RouteRecord record = new RouteRecord();
                record.setArrivedTime(StrUtils.dateToString(new Date()));
                record.setLeaveTime(StrUtils.dateToString(new Date()));
                record.setType(type.value());
                record.setRouteId(location.getRouteId());
                record.setLocationId(location.getLocationId());
                record.setLongitude(location.getLongitude());
                record.setLatitude(location.getLatitude());
                record.setDistance(mTotalDistance);
                mPathway.add(record);

                DbUtils.getInstance().addRouteRecord(record);
            } else {
                // mRestRecord represents at rest,make a stop and add this
                // stop to list.
                createRouteRecord(location, mRestRecord.getType());
                createRouteRecord(location, RouteRecordType.END);
            }
        }
    }

    /**
     * Recomputes every summary field from the fields and mPathway and updates the route row; with
     * end set it also flushes cached points.
     */
    private void saveToDB(boolean end) {
        Route route = mGlobal.getCurrentRoute();
        if (route == null) {
            route = new Route();
            route.setRouteId(IcyclingApplication.getRouteId());
            route.setCreatedTime(mCreateTime);
            DbUtils.getInstance().saveRoute(route);
        }

        // Total time is wall-clock seconds since mCreateTime, including rests and pauses.
        mTotalTime = (System.currentTimeMillis() - StrUtils.LongStringToDate(mCreateTime).getTime()) / 1000;
        mRestTime = 0;
        mBreakTime = 0;

        // Only closed records in mPathway are counted; an interval that is still open is excluded
        // until it closes.
        for (int i = 0; i < mPathway.size(); i++) {
            if (RouteRecordType.REST.equals(mPathway.get(i).getType())) {
                mRestTime += StrUtils.calculateTime(mPathway.get(i).getArrivedTime(), mPathway
                        .get(i).getLeaveTime());
            } else if (RouteRecordType.BREAK.equals(mPathway.get(i).getType())) {
                mBreakTime += StrUtils.calculateTime(mPathway.get(i).getArrivedTime(), mPathway
                        .get(i).getLeaveTime());
            }
        }

        // Cycling time excludes pauses but not rests; for 3600 seconds total with a 600 second
        // pause and 15 distance, avgSpeed is (15 / 3000) * 3600 = 18.
        long mCyclingTime = mTotalTime - mBreakTime;
        if (mCyclingTime > 0) {
            route.setCycleTime(mCyclingTime);
            route.setAvgSpeed((mTotalDistance / mCyclingTime) * 3600);
        } else {
            // With no positive cycling time, average speed is 0 and cycle time keeps its previous
            // value.
            route.setAvgSpeed(0);
        }

        route.setTopSpeed(mTopSpeed);

        route.setRestTime(mRestTime);
        route.setBreakTime(mBreakTime);
        route.setTotalDistance(mTotalDistance);
        route.setTotalTime(mTotalTime);
        route.setTotalCalorie(mCalorie);
        route.setArrivedTime(StrUtils.dateToString(new Date()));
        DbUtils.getInstance().updateRoute(route);

        mGlobal.setCurrentRoute(route);

        // Remaining points are flushed only at the end of a ride; during the ride
        // onReceiveLocation flushes them in batches.
        if (end && mLocationList != null && mLocationList.size() > 0) {
            clearLocationtList();
        }
    }

    // save cached locations and clear cache
    private void clearLocationtList() {

        // Writes every cached point in one call, then empties the list, which is the same list
        // published to mGlobal.
        DbUtils.getInstance().addPoints(mLocationList);

        mLocationList.clear();
    }

    @SuppressLint("Wakelock")
    private void acquireWakeLock(boolean on) {
        // The lock is created lazily and dropped on release, so each acquire after a release uses
        // a new lock.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RidingService");
        }

        if (on) {
            // Acquired without a timeout; it stays held until acquireWakeLock(false) is called
            // from onDestroy.
            mWakeLock.acquire();
            Logger.v(TAG, "acquire wake lock.");
        } else {

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
                Logger.v(TAG, "release wake lock.");
            }
            mWakeLock = null;
        }
    }

    private void initForeground() {
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Prefers startForeground and stopForeground; when both are found, the setForeground
            // lookup is skipped.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }

        try {
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Without either API the service cannot run in the foreground, and onCreate fails with
            // this exception.
            throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    /**
     * Maps type 1 to riding, 2 to pausing and 3 to resting text, with any other value using the
     * riding text, then posts the notification under one fixed id.
     */
    private void sendNotification(int type) {

        String contentText = "";
        switch (type) {
            case 1:
                contentText = getResources().getString(R.string.ringding);
                break;
            case 2:
                contentText = getResources().getString(R.string.pausing);
                break;
            case 3:
                contentText = getResources().getString(R.string.resting);
                break;
            default:
                contentText = getResources().getString(R.string.ringding);
                break;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setContentText(contentText);

        mBuilder.setAutoCancel(false);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The tap intent opens the home activity named in IcyclingApplication, reusing an existing
        // one through CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(new ComponentName(IcyclingApplication.PACK,
                IcyclingApplication._HOMECLASS));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(contentIntent);

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Ongoing and no-clear flags keep the user from dismissing the notification while the ride
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.contentIntent = contentIntent;
        // Reuses the same id each time, so a new call replaces the shown notification text instead
        // of adding another.
        startForegroundCompat(IcyclingApplication.mNotificationId, notification);
    }

    /**
     * Use this function to start Service.this as a foreground service.
     * 
     * @param id
     *            the notification id. it should not be 0.
     * @param notification
     *            The Notification.
     */
    private void startForegroundCompat(int id, Notification notification) {

        // With the newer API, startForeground posts the notification itself; the fallback calls
        // setForeground(true) and posts it through NotificationManager.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
        } else {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
            mNM.notify(id, notification);
        }
    }

    /**
     * Use this function to stop the service Service.this as a foreground
     * service.
     * 
     * @param id
     *            Same with the id used in startForegroundCompat().
     */
    private void stopForegroundCompat(int id) {

        if (mStopForeground != null) {
            // true asks stopForeground to remove the notification as well.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                Logger.e(TAG, ("Unable to invoke stopForeground : " + e.getMessage()));
            } catch (IllegalAccessException e) {
                Logger.e(TAG, ("Unable to invoke stopForeground : " + e.getMessage()));
            }
        } else {

            // In the fallback path the notification is cancelled before foreground status is
            // cleared.
            mNM.cancel(id);
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Reflection failures are logged rather than thrown, so notification and foreground calls can
     * fail without stopping the service.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, ("Unable to invoke method : " + e.getMessage()));
        } catch (IllegalAccessException e) {
            Logger.e(TAG, ("Unable to invoke method : " + e.getMessage()));
        }
    }

    /**
     * Every 10 seconds checks whether more than 180 seconds have passed since the last usable fix
     * and, with a network available, posts START_LOCATION_CLIENT to mHandler.
     */
    private class LocationCheckThread extends Thread {

        @Override
        public void run() {

            // The loop ends only once isOnRiding() returns false; an interrupt just cuts the
            // current sleep short and the loop continues.
            while (IcyclingApplication.isOnRiding()) {
                try {
                    Thread.sleep(10000);
                    if (0 != mLastLocationTime) {
                        if ((System.currentTimeMillis() - mLastLocationTime) / 1000 >
                            3 * 60  && NetUtils.isNetworkAvailable()){
                            mHandler.sendEmptyMessage(START_LOCATION_CLIENT);
                        }
                    }

                } catch (InterruptedException e) {
                    
                }
            }
        }

    }

}
