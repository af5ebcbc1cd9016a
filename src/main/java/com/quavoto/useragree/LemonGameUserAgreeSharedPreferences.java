/*
 * Keeps one boolean per userid key in the private lemongame_useragree preferences file.
 */
package com.quavoto.useragree;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether each user has agreed to the user agreement. */
public class LemonGameUserAgreeSharedPreferences {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("lemongame_useragree", Context.MODE_PRIVATE);
    }

    public static boolean LemonGameUserAgreeGetBool(Context context, String userid) {
        // An unknown userid reads as false, meaning not yet agreed.
        return preferences(context).getBoolean(userid, false);
    }

    public static void LemonGameUserAgreeSetBool(Context context, String userid, boolean agreed) {
        // apply writes to disk in the background, but later reads see the new value at once.
        preferences(context).edit().putBoolean(userid, agreed).apply();
    }
}
