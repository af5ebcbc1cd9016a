package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player activity: a plain Activity, since the Unity engine is not part of this project. */
public class UnityPlayerActivity extends Activity {
}
