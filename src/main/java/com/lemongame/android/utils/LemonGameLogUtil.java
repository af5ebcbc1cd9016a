/*
 * Passes info-level messages through to Android's Log.i.
 */
package com.lemongame.android.utils;

import android.util.Log;

public class LemonGameLogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
