package com.unity3d.player;

import android.util.Log;

/** Stand-in for Unity's player: each message the game would receive is logged under tag "Unity" as obj.method(msg). */
public class UnityPlayer {
    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i("Unity", obj + "." + method + "(" + msg + ")");
    }
}
