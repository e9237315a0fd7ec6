// Stand-in for the InLoco ads SDK (not served by any registry here): a rewarded ad. Showing it opens
// it and then grants the reward.
package com.inlocomedia.android.ads.rewarded;

import android.content.Context;

import com.inlocomedia.android.ads.AdError;
import com.inlocomedia.android.ads.AdRequest;
import com.inlocomedia.android.ads.InLocoAds;

/**
 * show() plays nothing: it clears loaded, then later reports opened and at once rewarded with an
 * empty Reward.
 */
public class RewardedAd {

    private RewardedAdListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setRewardedAdListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        InLocoAds.log("rewarded loadAd " + adUnitId);
        final AdError error = InLocoAds.check(request);
        InLocoAds.answer(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                if (error == null) {
                    listener.onAdReady(RewardedAd.this);
                } else {
                    listener.onAdError(RewardedAd.this, error);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        InLocoAds.log("rewarded show");
        InLocoAds.answer(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened(RewardedAd.this);
                listener.onRewarded(RewardedAd.this, new Reward());
            }
        });
    }
}
