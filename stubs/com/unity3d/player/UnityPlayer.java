// Stand-in for the Unity player (not served by any registry here): what a plug-in sees of it. A
// message to the game is printed to standard output instead of reaching a game object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
