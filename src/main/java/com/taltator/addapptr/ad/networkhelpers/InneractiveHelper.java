/*
 * Counts the users of the shared InneractiveAdManager: each initialize call counts up, and destroy
 * tears the manager down only once the count drops to zero or below.
 */
package com.taltator.addapptr.ad.networkhelpers;

import android.content.Context;

import com.inneractive.api.ads.sdk.InneractiveAdManager;

public class InneractiveHelper {
    private static int usedInstances = 0;

    public static synchronized void destroyInneractiveAdManager() {
        usedInstances--;
        if (usedInstances <= 0) {
            InneractiveAdManager.destroy();
        }
    }

    public static synchronized void initializeInneractiveAdManager(Context context) {
        usedInstances++;
        InneractiveAdManager.initialize(context);
    }
}
