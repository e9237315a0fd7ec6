// Stand-in for the Inneractive ads SDK (not served by any registry here): the shared ad manager. Every
// answer arrives later on the main looper, and every call is logged with android.util.Log under the
// tag "Inneractive".
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InneractiveAdManager {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
        log("manager initialize");
    }

    public static void destroy() {
        initialized = false;
        log("manager destroy");
    }

    static boolean isInitialized() {
        return initialized;
    }

    static void answer(Runnable answer) {
        HANDLER.post(answer);
    }

    static void log(String message) {
        Log.i("Inneractive", message);
    }
}
