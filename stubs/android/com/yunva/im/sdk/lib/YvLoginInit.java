package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

/** Stand-in for the voice IM client: initialisation is logged; no voice server is reached. */
public class YvLoginInit {
    public static void initApplicationOnCreate(Application application, String appId) {
        Log.i("YvLoginInit", "init " + appId + " for " + application.getPackageName());
    }
}
