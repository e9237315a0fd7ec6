// Stand-in for the Vungle SDK (not served by any registry here): its entry point. Every answer
// arrives later on the main looper, and every call is logged with android.util.Log under the tag
// "Vungle". A played ad ends completed, without a click.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class Vungle {

    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> loadedPlacements = new HashSet<String>();

    public static void init(String appId, Context context, final InitCallback callback) {
        log("init " + appId);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent consent, String consentMessageVersion) {
        log("updateConsentStatus " + consent + " " + consentMessageVersion);
    }

    public static boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        log("loadAd " + placementId);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                loadedPlacements.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static void playAd(final String placementId, AdConfig adConfig, final PlayAdCallback callback) {
        log("playAd " + placementId);
        loadedPlacements.remove(placementId);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, true, false);
            }
        });
    }

    private static void log(String message) {
        Log.i("Vungle", message);
    }
}
