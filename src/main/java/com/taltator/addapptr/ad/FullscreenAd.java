package com.taltator.addapptr.ad;

/**
 * An adapter whose ad covers the screen when shown. Rewarded ads use the same adapters, with
 * "RewardedVideo" in front of their adId.
 */
public abstract class FullscreenAd extends Ad {

    public static final String REWARDED_VIDEO_PREFIX = "RewardedVideo";

    /**
     * Returns true when the ad is being shown.
     */
    public boolean show() {
        return showInternal();
    }

    protected abstract boolean showInternal();

    protected String removeRewardedVideoPrefix(String adId) {
        if (adId.startsWith(REWARDED_VIDEO_PREFIX)) {
            return adId.substring(REWARDED_VIDEO_PREFIX.length());
        }
        return adId;
    }
}
