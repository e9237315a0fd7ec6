package com.taltator.addapptr.ad.networkhelpers;

import android.app.Application;

import com.inlocomedia.android.ads.InLocoAds;

/**
 * Sets the InLoco SDK up once, with the app id that comes first in each InLoco adId.
 */
public class InLocoHelper {

    private static boolean initialized = false;

    /**
     * Takes an adId of the form "&lt;app id&gt;:&lt;ad unit id&gt;", initialises the SDK with the app
     * id the first time and returns the ad unit id.
     */
    public static synchronized String initAndExtractAdUnit(String adId, Application application) {
        String[] parts = adId.split(":", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("InLoco adId must have the form <app id>:<ad unit id>, got: " + adId);
        }
        if (!initialized) {
            InLocoAds.init(application, parts[0]);
            initialized = true;
        }
        return parts[1];
    }
}
