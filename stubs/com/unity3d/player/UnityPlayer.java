// Stand-in for Unity's player class, which only the Unity host provides: it holds the two members
// that the plug-in uses and logs each message that would go to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; Unity's version calls the named method on the named game object.
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
