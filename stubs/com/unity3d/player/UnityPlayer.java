// Stand-in for Unity's UnityPlayer: the engine is not rebuilt here. It keeps the current activity
// and logs each message sent to the game (tag "Unity"), so that a run or a test can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
