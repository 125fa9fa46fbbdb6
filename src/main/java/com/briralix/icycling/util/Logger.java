package com.briralix.icycling.util;

import android.util.Log;

/**
 * The app's one way to log; each call passes straight to android.util.Log.
 */
public class Logger
{
    public static void v(String tag, String msg)
    {
        Log.v(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg)
    {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg)
    {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }
}
