// Stand-in for Fresco (image library) logging: forwards to android.util.Log.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {
    public static void e(Class<?> cls, Throwable t, String msg, Object... args) {
        Log.e(cls.getName(), String.format(msg, args), t);
    }
}
