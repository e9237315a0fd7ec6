// Stand-in for the Inneractive ads SDK (not served by any registry here): how the ad's activity turns.
package com.inneractive.api.ads.sdk;

public enum InneractiveActivityOrientationMode {
    FULL_USER
}
