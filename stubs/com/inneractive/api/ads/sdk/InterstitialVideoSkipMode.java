// Stand-in for the Inneractive ads SDK (not served by any registry here): when a video may be skipped.
package com.inneractive.api.ads.sdk;

public enum InterstitialVideoSkipMode {
    Immediately
}
