// Stand-in for the InLoco ads SDK (not served by any registry here): a native ad's content, with text
// derived from the ad unit id that asked for it.
package com.inlocomedia.android.ads.nativeads;

import android.content.Context;

import com.inlocomedia.android.ads.InLocoAds;

public class NativeAdResponse {

    private final String adUnitId;

    NativeAdResponse(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getTitle() {
        return "Title of " + adUnitId;
    }

    public String getDescription() {
        return "Description of " + adUnitId;
    }

    public String getCallToAction() {
        return "Open " + adUnitId;
    }

    public String getIconUrl() {
        return "https://ads.inloco.invalid/" + adUnitId + "/icon.png";
    }

    public String getMainImageUrl() {
        return "https://ads.inloco.invalid/" + adUnitId + "/main.png";
    }

    public void performClick(Context context) {
        InLocoAds.log("native click " + adUnitId);
    }

    public void registerImpression(Context context) {
        InLocoAds.log("native impression " + adUnitId);
    }
}
