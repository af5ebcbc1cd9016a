package com.lemongame.android.ad;

import android.content.Context;

import com.lemongame.android.LemonGame;

/** Ad events, reported to the game server's stat endpoint; no ad service is reached. */
public class LemonGameADSetting {
    public static void adLevelEvent(Context context) {
        LemonGame.statEvent("level", null);
    }

    public static void adLogin(Context context) {
        LemonGame.statEvent("login", null);
    }
}
