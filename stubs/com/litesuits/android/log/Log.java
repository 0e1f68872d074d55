// Stand-in for the LiteSuits log helper: forwards to android.util.Log.
package com.litesuits.android.log;

public class Log {
    private static final String TAG = "Log";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }
}
