// Stand-in for the Open Measurement SDK (not served by any registry here): its entry point.
package com.iab.omid.library.smartadserver;

import android.content.Context;

public final class Omid {

    public static String getVersion() {
        return "1.2.15";
    }

    public static boolean activateWithOmidApiVersion(String version, Context context) {
        if (version == null || context == null) {
            throw new IllegalArgumentException("Omid activation needs a version and a context");
        }
        return true;
    }
}
