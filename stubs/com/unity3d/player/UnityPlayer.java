// Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here): only the members that
// UMengMgr calls. UnitySendMessage logs what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String message) {
        // Unlike Unity, which calls the named method on the named GameObject, this stub delivers
        // nothing and only writes one log line tagged Unity.
        Log.i("Unity", obj + "." + method + ": " + message);
    }
}
