package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/** Stand-in for the push service client: it keeps the stopped state and logs each call; no push server is reached. */
public class JPushInterface {
    private static boolean stopped = false;

    public static void init(Context context) {
        Log.i("JPush", "init " + context.getPackageName());
    }

    public static void onResume(Context context) {
        Log.i("JPush", "onResume");
    }

    public static void onPause(Context context) {
        Log.i("JPush", "onPause");
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }
}
