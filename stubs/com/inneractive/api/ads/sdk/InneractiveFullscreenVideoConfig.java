// Stand-in for the Inneractive ads SDK (not served by any registry here): a fullscreen video's settings.
package com.inneractive.api.ads.sdk;

public class InneractiveFullscreenVideoConfig {

    private InterstitialVideoSkipMode skipMode;
    private InneractiveActivityOrientationMode orientationMode;

    public void setSkipMode(InterstitialVideoSkipMode skipMode) {
        this.skipMode = skipMode;
    }

    public void setActivityOrientationMode(InneractiveActivityOrientationMode orientationMode) {
        this.orientationMode = orientationMode;
    }

    @Override
    public String toString() {
        return skipMode + " " + orientationMode;
    }
}
