package com.smartadserver.android.coresdk.util.logging;

import android.util.Log;

/**
 * The SDK's logger
 */
public class SCSLog {

    private static final SCSLog sharedInstance = new SCSLog();

    public static SCSLog getSharedInstance() {
        return sharedInstance;
    }

    public void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
