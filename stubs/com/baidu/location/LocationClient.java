// Stand-in for the Baidu location SDK's LocationClient (a device, not served here). While
// started, and on requestLocation, it reports the host's newest fix from Android's
// LocationManager, from the main looper and every scan span; it reports nothing while the host
// has no fix. The host's coordinates are turned into the coordinate type asked for.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            report();
            if (mStarted && mOption.mScanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
        }
    };

    private final Runnable mRequest = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mScan);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mScan);
        mHandler.removeCallbacks(mRequest);
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** Returns 0 when a report is on its way, 6 when the client is not started. */
    public int requestLocation() {
        if (!mStarted) {
            return 6;
        }
        mHandler.post(mRequest);
        return 0;
    }

    private void report() {
        Location newest = null;
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            return;
        }
        BDLocation fix = new BDLocation();
        double[] position = CoordinateConverter.fromWgs84(newest.getLatitude(), newest.getLongitude(),
                mOption.mCoorType);
        fix.setLatitude(position[0]);
        fix.setLongitude(position[1]);
        if (newest.hasAltitude()) {
            fix.setAltitude(newest.getAltitude());
        }
        fix.setSpeed(newest.getSpeed() * 3.6f);
        fix.setRadius(newest.getAccuracy());
        if (newest.getExtras() != null) {
            fix.setSatelliteNumber(newest.getExtras().getInt("satellites"));
        }
        fix.setLocType(LocationManager.GPS_PROVIDER.equals(newest.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
