// Stand-in for the InLoco ads SDK (not served by any registry here): SDK set-up and the shared
// answering of requests. Every answer arrives later on the main looper, and every call is logged
// with android.util.Log under the tag "InLoco".
package com.inlocomedia.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InLocoAds {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static String appId;

    public static void init(Context context, String appId) {
        InLocoAds.appId = appId;
        log("init " + appId);
    }

    /**
     * Returns null when the request can be served, else the error it answers with.
     */
    public static AdError check(AdRequest request) {
        if (appId == null) {
            return new AdError("SDK not initialized");
        }
        if (request == null || request.getAdUnitId() == null || request.getAdUnitId().isEmpty()) {
            return new AdError("Invalid ad unit id");
        }
        return null;
    }

    public static void answer(Runnable answer) {
        HANDLER.post(answer);
    }

    public static void log(String message) {
        Log.i("InLoco", message);
    }
}
