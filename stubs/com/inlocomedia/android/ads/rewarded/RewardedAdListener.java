// Stand-in for the InLoco ads SDK (not served by any registry here): a rewarded ad's callbacks.
package com.inlocomedia.android.ads.rewarded;

import com.inlocomedia.android.ads.AdError;

public interface RewardedAdListener {

    void onRewarded(RewardedAd rewardedAd, Reward reward);

    void onAdReady(RewardedAd rewardedAd);

    void onAdOpened(RewardedAd rewardedAd);

    void onAdError(RewardedAd rewardedAd, AdError adError);

    void onAdLeftApplication(RewardedAd rewardedAd);
}
