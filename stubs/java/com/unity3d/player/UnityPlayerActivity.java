package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which the engine itself provides in a real build. Here
 * it is a plain Activity: no engine, no player view.
 */
public class UnityPlayerActivity extends Activity {
}
