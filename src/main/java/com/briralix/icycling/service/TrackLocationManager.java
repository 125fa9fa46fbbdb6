/*
 * Keeps one shared location source fed by two sources: a Baidu LocationClient that polls every 8
 * seconds, and the platform GPS provider with a satellite-status listener. Both end in
 * updateLocation, which stores the latest fix with its time and passes it to every registered
 * LocationCallBack, or passes null when a source had no fix. A raw GPS fix is converted into a
 * BDLocation and stops the Baidu client, so once GPS reports, only GPS keeps reporting until
 * startLocClient is called again. Callers start and stop each source separately through the
 * start/stop and register/unregister pairs.
 */
package com.briralix.icycling.service;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.util.Logger;
import com.briralix.icycling.util.StrUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TrackLocationManager
{
    /**
     * Interval in milliseconds, used both as the Baidu scan span and as the GPS update interval.
     */
    private static final int minTime = 8000;
    /**
     * Double.MIN_VALUE is the smallest positive double; both listeners treat a fix whose latitude
     * equals it exactly as no fix at all.
     */
    public final static double NO_LOCATION = Double.MIN_VALUE;

    private static TrackLocationManager instance = null;

    private LocationClient mLocClient;
    private LocationManager mLocationManager;
    private LocationListener mLocationChangeListener;
    private GpsStatus.Listener mGpsStatusListener;
    private BDLocationListener mBDLocationListener;

    /**
     * Guarded by synchronizing on the list itself in add, remove and dispatch.
     */
    private List<LocationCallBack> mCallback;
    /**
     * Set before start and cleared before stop, so repeated start or stop calls are ignored;
     * requestLocation only asks the client while this is true.
     */
    private boolean mLocationClientStart = false;

    private GPSFix mGpsFix = new GPSFix();
    
    private Date mLastLocationDate;

    /**
     * Read through getLastKnowLocation, which drops it once it is older than the limit checked
     * there.
     */
    private BDLocation mLastKnowLocation = null;
    
    public interface LocationCallBack
    {
        public void onReceiveLocation(BDLocation location);
    }

    /**
     * Needs IcyclingApplication.getInstance() to return a live context, because the Baidu client
     * and the system LocationManager are both built from it.
     */
    private TrackLocationManager()
    {
        mCallback = new ArrayList<LocationCallBack>();
        mLocClient = new LocationClient(IcyclingApplication.getInstance());
        mLocationManager = (LocationManager) IcyclingApplication
                .getInstance().getSystemService(Context.LOCATION_SERVICE);
        setLocationOption();
    }

    /**
     * Asks for GPS-first bd09ll coordinates with no POI data and no cache, then registers the
     * listener that feeds updateLocation.
     */
    private void setLocationOption()
    {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setPriority(1); // 设置GPS优先
        option.setCoorType("bd09ll"); // 设置坐标类型 返回百度地图类型的坐标
        option.setPoiExtraInfo(false);
        option.setPoiNumber(0); // 设置最多显示的POI个数
        option.setScanSpan(minTime);
        option.disableCache(true);
        mLocClient.setLocOption(option);
        mBDLocationListener = new MyLocationListenner();
        mLocClient.registerLocationListener(mBDLocationListener);
    }

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static TrackLocationManager getInstance()
    {
        if (instance == null)
        {
            instance = new TrackLocationManager();
        }
        return instance;
    }

    public void startLocClient()
    {
        if (mLocClient != null && mLocClient.isStarted() == false
                && mLocationClientStart == false)
        {
            Logger.v("location manager", "start LocationClient");
            mLocationClientStart = true;
            mLocClient.start();
        }
    }

    /**
     * The listener objects are created only when absent, so after unregisterLocationListener
     * clears them a fresh pair is made. GPS updates arrive at most every 8000 ms with no minimum
     * distance.
     */
    public void registerLocationListener()
    {
        Logger.v("location manager", "register LocationManager");
        if (mLocationManager != null)
        {
            if (mLocationChangeListener == null)
            {
                mLocationChangeListener = new LocationChangeListener();
            }
            if (mGpsStatusListener == null)
            {
                mGpsStatusListener = new MyGpsStatusListener();
            }
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, minTime, 0F,
                    mLocationChangeListener);
            mLocationManager.addGpsStatusListener(mGpsStatusListener);
        }
    }

    private void requestLocation()
    {
        if (mLocationClientStart)
        {
            mLocClient.requestLocation();
        }
    }

    /**
     * Runs only when both listeners exist, and nulls them afterwards so a later register call
     * builds new ones.
     */
    public void unregisterLocationListener()
    {
        if (mLocationManager != null && mLocationChangeListener != null
                && mGpsStatusListener != null)
        {
            Logger.v("location manager", "unregister LocationManager");
            mLocationManager.removeUpdates(mLocationChangeListener);
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            mLocationChangeListener = null;
            mGpsStatusListener = null;
        }
    }

    public void stopLocClient()
    {
        if (mLocClient != null && mLocationClientStart)
        {
            mLocationClientStart = false;
            Logger.v("location manager", "stop LocationClient");
            mLocClient.stop();
        }
    }

    /**
     * Reads the size without taking the list lock.
     */
    public int callBackSize()
    {
        return mCallback != null ? mCallback.size() : 0;
    }

    public void addCallback(LocationCallBack callback)
    {
        synchronized (mCallback)
        {
            mCallback.add(callback);
        }
    }

    public void removeCallback(LocationCallBack callback)
    {
        synchronized (mCallback)
        {
            mCallback.remove(callback);
        }
    }

    /**
     * Stays -1 until the first satellite status event, and that -1 is copied into any GPS fix made
     * before then.
     */
    private int mGpsSatsAvailable = -1;

    /**
     * The loop has no body: each pass only advances the iterator and i, so i ends as the number of
     * satellites in the current status.
     */
    private void updateSats()
    {
        GpsStatus gs = mLocationManager.getGpsStatus(null);
        int i = 0;
        for (Iterator<GpsSatellite> sats = gs.getSatellites().iterator(); sats
                .hasNext(); sats.next(), i++)
        {
        }

        mGpsSatsAvailable = i;
    }

    /**
     * A null location still reaches every callback but leaves the stored fix and its time
     * unchanged. An altitude of Double.MIN_VALUE is replaced by 0 before the fix is stored.
     */
    private void updateLocation(BDLocation location)
    {
        if (location != null)
        {
            if (location.getAltitude() == Double.MIN_VALUE)
            {
                location.setAltitude(0);
            }
            mLastKnowLocation = location;
            mLastLocationDate = new Date();
        }

        synchronized (mCallback)
        {
            // Walking from the end means a callback that removes itself during dispatch only
            // shifts entries already notified; the lock is reentrant, so that removal does not
            // block.
            for (int i = mCallback.size() - 1; i >= 0; i--)
            {
                mCallback.get(i).onReceiveLocation(location);
            }
        }
    }

    /**
     * Returns null once StrUtils.calculateTime between the stored time and now exceeds 600, and
     * clears the stored fix so later calls also get null.
     */
    public BDLocation getLastKnowLocation()
    {
        if (mLastKnowLocation != null)
        {
            if (StrUtils.calculateTime(mLastLocationDate, new Date()) > 600)
            {
                mLastKnowLocation = null;
            }
        }
        return mLastKnowLocation;
    }

    /**
     * Converts platform GPS fixes into BDLocation objects and feeds them to updateLocation.
     */
    public class LocationChangeListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            BDLocation newloc = null;
            if (location != null && location.getLatitude() == NO_LOCATION)
            {
                location = null;
            }

            if (location != null)
            {
                newloc = new BDLocation();
                // Example: a speed of 5 m/s times 3.6 gives 18; with no speed reading the value is
                // 0.
                if (location.hasSpeed())
                {
                    // m/s to km/h
                    newloc.setSpeed((float) (location.getSpeed() * 3.6));
                } else
                {
                    newloc.setSpeed(0);
                }

                newloc.setAltitude(location.getAltitude());
                // Coordinates go through mGpsFix.transform and are read back from its mgLon and
                // mgLat fields, so transform must run before the reads, and the shared mGpsFix
                // keeps the last result.
                mGpsFix.transform(location.getLatitude(),
                        location.getLongitude());
                newloc.setLongitude(mGpsFix.mgLon);
                newloc.setLatitude(mGpsFix.mgLat);
                // Uses the count from the latest satellite status event, or -1 if none has arrived
                // yet.
                newloc.setSatelliteNumber(mGpsSatsAvailable);
                if (location.hasAccuracy())
                {
                    newloc.setRadius(location.getAccuracy());
                }
                newloc.setLocType(BDLocation.TypeGpsLocation);

                // A valid GPS fix shuts the Baidu client down, leaving GPS as the only source
                // until startLocClient runs again.
                stopLocClient();
            }

            // Reached with null when the fix was missing or carried the sentinel latitude.
            updateLocation(newloc);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    /**
     * Receives Baidu fixes. An empty or sentinel result makes requestLocation ask the client
     * again, and null is still passed on to the callbacks.
     */
    public class MyLocationListenner implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            BDLocation newloc = null;
            if (location != null && location.getLatitude() == NO_LOCATION)
            {
                location = null;
            }

            if (location != null)
            {
                newloc = location;
            } else
            {
                requestLocation();
            }

            updateLocation(newloc);
        }

        @Override
        public void onReceivePoi(BDLocation location)
        {
        }
    }

    public class MyGpsStatusListener implements GpsStatus.Listener
    {

        @Override
        public void onGpsStatusChanged(int event)
        {
            // Only satellite status events refresh the count; all other GPS events are ignored.
            switch (event)
            {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                updateSats();
                break;
            }
        }
    }
}
