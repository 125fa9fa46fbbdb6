/*
 * Both checks ask the application-wide ConnectivityManager for the active network. A missing
 * manager or no active network counts as not connected, and the Wi-Fi check further needs the
 * network's type to be TYPE_WIFI.
 */
package com.briralix.icycling.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briralix.icycling.IcyclingApplication;

/**
 * Network state read from the application's ConnectivityManager.
 */
public class NetUtils
{
    public static boolean isWifiActive()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        // Uses the application singleton, so callers need no activity Context.
        ConnectivityManager manager = (ConnectivityManager) IcyclingApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
