package com.calrolin.bdarenaconnector.utils;

import android.util.Log;

/**
 * Debug logging that the caller switches on, for example with the console-log setting.
 */
public class BDLogger {

    public static void d(String tag, String message, boolean enabled) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
