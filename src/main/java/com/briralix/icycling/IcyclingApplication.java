/*
 * Process-wide application object that starts the map SDK and the social SDK when the process is
 * created, and offers static helpers backed by one private SharedPreferences file. The constructor
 * publishes the instance to a static field. Every preference helper reaches the file through
 * getInstance(), so they work only once the application object exists. Each helper opens the file
 * and either writes one key with commit() or reads it with a default. A nested listener reports
 * map SDK network and permission errors through the log and a toast, and onTerminate releases the
 * map manager.
 */
package com.briralix.icycling;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.augcloud.mobile.socialengine.AugSnsSDK;
import com.briralix.icycling.util.FileUtils;
import com.briralix.icycling.util.Logger;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.util.List;

public class IcyclingApplication extends Application {
    
    private static final String TAG = IcyclingApplication.class.getName();
    
    public static final int mReminderNotificationId = 1001;
    
    public static final int mNotificationId = 2;
    
    /** Application preferences key */
    public static final String PREFERENCES_KEY        = "PREFERENCES_KEY";
    /**
     * Keys inside the PREFERENCES_KEY file; each has exactly one setter and getter pair below, so
     * changing a value here leaves data already stored under the old key unread.
     */
    protected static final String RIDING_ROUTE_ID_KEY = "RIDING_ROUTE_ID_KEY";
    protected static final String RIDING_STATUS_KEY   = "RIDING_STATUS_KEY";
    
    protected static final String RIDING_OR_STOP_STATUS   = "RIDING_OR_STOP_STATUS";
    protected static final String IS_NOTIFY_POWER         = "IS_NOTIFY_POWER";
    protected static final String IS_AUTO_RIDING          = "IS_AUTO_RIDING";
    protected static final String IS_BREAKING             = "IS_BREAKING";
    protected static final String IS_SHOWN_THIS_WEEK_ADDUP = "IS_SHOWN_THIS_WEEK_ADDUP";
    
    public static final String PACK = "com.briralix.icycling";
    /**
     * Both constants hold the same activity class name as plain strings, so renaming or moving
     * that activity is not caught by the compiler.
     */
    public static final String _HOMECLASS = "com.briralix.icycling.activity.HomeActivity";
    
    public static final String _CLASS = "com.briralix.icycling.activity.HomeActivity";
    
    /**
     * Set by the constructor rather than onCreate; it stays null until the system instantiates the
     * application, and getInstance() plus every static helper below throws a NullPointerException
     * if called before that.
     */
    private static IcyclingApplication instance = null;
    
    /**
     * Created in onCreate and set back to null in onTerminate; code that reads it outside that
     * window sees null.
     */
    public BMapManager mBMapManager = null;

    public IcyclingApplication() {
        instance = this;
    }
    
    public static IcyclingApplication getInstance() {
        return instance;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mBMapManager = new BMapManager(this);
        // The result is only logged; on failure the app keeps running with this manager as
        // created. The listener passed here receives the SDK's network and permission callbacks.
        boolean isSuccess = mBMapManager.init(new MyGeneralListener());
        if (isSuccess) {
            Logger.i(TAG, "initiate BaiDu map SDK success");
        } else {
            Logger.e(TAG, "initiate BaiDu map SDK fail");
        }
        
        // initiate social kit related
        AugSnsSDK.init(this, "sns_app_config.xml");
        
        FileUtils.initFile();
    }
    
    /**
     * Stores the ID as given; commit() writes synchronously on the calling thread, and its boolean
     * result is ignored.
     */
    public static void setRouteId(String value) {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        Logger.i("Application", value);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(RIDING_ROUTE_ID_KEY, value);
        editor.commit();
    }
    
    /**
     * Returns an empty string, not null, when no route ID was ever stored, so an absent ID reads
     * as "".
     */
    public static String getRouteId() {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return pre.getString(RIDING_ROUTE_ID_KEY, "");   
    }
    
    /**
     * Like each boolean setter below, this opens the shared file, writes one key and commits
     * synchronously, so a call on the main thread waits for the disk write.
     */
    public static void setIsRiding(boolean value) {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(RIDING_STATUS_KEY, value);
        editor.commit();
    }
    
    /**
     * Like each boolean getter below, this defaults to false when the key was never written, so a
     * fresh install reads false for every flag.
     */
    public static boolean isOnRiding() {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return pre.getBoolean(RIDING_STATUS_KEY, false);
    }
    
    public static void setRidingOrStop(boolean value) {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(RIDING_OR_STOP_STATUS, value);
        editor.commit();
    }
    
    public static boolean getRidingOrStop() {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return pre.getBoolean(RIDING_OR_STOP_STATUS, false);
    }
    
    public static void setIsNotifyPower(boolean value) {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(IS_NOTIFY_POWER, value);
        editor.commit();
    }
    
    public static boolean isNotifyPower() {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return pre.getBoolean(IS_NOTIFY_POWER, false);
    }
    
    public static void setIsAutoRiding(boolean value) {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(IS_AUTO_RIDING, value);
        editor.commit();
    }
    
    public static boolean isAutoRiding() {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return pre.getBoolean(IS_AUTO_RIDING, false);
    }
    
    public static void setIsBreaking(boolean value) {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(IS_BREAKING, value);
        editor.commit();
    }
    
    public static boolean isBreaking() {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return pre.getBoolean(IS_BREAKING, false);
    }
    
    public static void setIsShownThisWeekAddUp(boolean value) {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(IS_SHOWN_THIS_WEEK_ADDUP, value);
        editor.commit();
    }
    
    public static boolean isShownThisWeekAddUp() {
        SharedPreferences pre = IcyclingApplication.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return pre.getBoolean(IS_SHOWN_THIS_WEEK_ADDUP, false);
    }
    
    /**
     * Never returns null. If the package manager cannot find this app's own package, the stack
     * trace goes to stderr and an empty PackageInfo is returned, with versionName and its other
     * fields unset.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo pi = null;

        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }

        if (pi == null) {
            pi = new PackageInfo();
        }

        return pi;
    }
    
    /**
     * Asks for at most 100 running services and returns true as soon as one has a fully qualified
     * class name equal to className. A service beyond those 100, or a name given without its
     * package, yields false.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
        if (!(serviceList.size() > 0)) {
            return false;
        }
         
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    
    @Override
    public void onTerminate() {
        // The null check keeps a repeated call from destroying twice, and clearing the field lets
        // later readers see that the manager is gone.
        if (mBMapManager != null) {
            mBMapManager.destroy();
            mBMapManager = null;
        }
        super.onTerminate();
    }
    
    /**
     * Static, so it holds no reference to an application instance and reaches the application only
     * through getInstance().
     */
    public static class MyGeneralListener implements MKGeneralListener {
        private static final String TAG = MyGeneralListener.class.getName();
        
        @Override
        public void onGetNetworkState(int iError) {
            Logger.e(TAG, "MKGeneralListener : onGetNetworkState error code is " + iError);
            // Uses the application context, so the toast can be shown without any activity in
            // front.
            Toast.makeText(IcyclingApplication.getInstance(), R.string.baidu_net_work_error_text,
                    Toast.LENGTH_LONG).show();
        }
        
        @Override
        public void onGetPermissionState(int iError) {
            Logger.e(TAG, "MKGeneralListener : onGetPermissionState error code is " + iError);
            // 300: map SDK permission (auth key) denied
            if (iError == 300) {
                Log.e(TAG, IcyclingApplication.getInstance().getString(R.string.baidu_auth_key_error_text));
            }
        }
    }
}
