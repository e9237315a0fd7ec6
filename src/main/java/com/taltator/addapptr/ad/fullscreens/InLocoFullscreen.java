/*
 * Loads an InLoco interstitial or rewarded ad as a FullscreenAd. A "RewardedVideo" prefix on the
 * ad id selects the rewarded kind, and InLocoHelper then initializes the SDK and extracts the ad
 * unit. Each load creates one of the two ad objects and gives it its own listener, and
 * showInternal shows whichever one is set and loaded. Both listeners map ready, error, open and
 * leave-application to the base class's loaded, failed, shown and clicked notifications. The
 * rewarded listener also reports earned incentives.
 */
package com.taltator.addapptr.ad.fullscreens;

import android.app.Activity;

import com.inlocomedia.android.ads.AdError;
import com.inlocomedia.android.ads.AdRequest;
import com.inlocomedia.android.ads.interstitial.InterstitialAd;
import com.inlocomedia.android.ads.interstitial.InterstitialAdListener;
import com.inlocomedia.android.ads.rewarded.Reward;
import com.inlocomedia.android.ads.rewarded.RewardedAd;
import com.inlocomedia.android.ads.rewarded.RewardedAdListener;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.ad.networkhelpers.InLocoHelper;
import com.taltator.addapptr.module.TargetingInformation;

public class InLocoFullscreen extends FullscreenAd {

    /**
     * load sets one of these two according to the prefix; unloadInternal clears both.
     */
    private InterstitialAd interstitial;
    private RewardedAd rewarded;

    public InLocoFullscreen() {
    }

    @Override
    public boolean load(Activity activity, String adId, BannerSize requestedSize, TargetingInformation targetingInformation) {
        super.load(activity, adId, requestedSize, targetingInformation);
        // The prefix test uses the raw id, while the string handed to InLocoHelper is whatever
        // removeRewardedVideoPrefix returns.
        boolean isRewarded = adId.startsWith("RewardedVideo");
        String strippedAdId = removeRewardedVideoPrefix(adId);

        String adUnitId;
        try {
            adUnitId = InLocoHelper.initAndExtractAdUnit(strippedAdId, activity.getApplication());
        } catch (Exception e) {
            // The failure is reported through the listener and returned as false, and neither ad
            // object is created.
            notifyListenerThatAdFailedToLoad(e.getMessage());
            return false;
        }

        final AdRequest adRequest = new AdRequest();
        adRequest.setAdUnitId(adUnitId);

        if (isRewarded) {
            rewarded = new RewardedAd(activity);
            rewarded.setRewardedAdListener(createRewardedListener());
            // The rewarded load takes the ad unit id directly, as well as in the request.
            rewarded.loadAd(adUnitId, adRequest);
        } else {
            interstitial = new InterstitialAd(activity);
            interstitial.setInterstitialAdListener(createInterstitialListener());
            interstitial.loadAd(adRequest);
        }

        return true;
    }

    @Override
    protected boolean showInternal() {
        // The interstitial is checked first, and isLoaded prevents showing before the ready
        // callback; when neither ad is ready, nothing is shown and false is returned.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            return true;
        }
        if (rewarded != null && rewarded.isLoaded()) {
            rewarded.show();
            return true;
        }
        return false;
    }

    @Override
    protected void unloadInternal() {
        // Clearing both references makes showInternal return false until the next load.
        interstitial = null;
        rewarded = null;
    }

    private InterstitialAdListener createInterstitialListener() {
        return new InterstitialAdListener() {
            @Override
            public void onAdReady(InterstitialAd interstitialAd) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void onAdError(InterstitialAd interstitialAd, AdError adError) {
                notifyListenerThatAdFailedToLoad(adError.toString());
            }

            @Override
            public void onAdOpened(InterstitialAd interstitialAd) {
                notifyListenerThatAdIsShown();
            }

            @Override
            public void onAdLeftApplication(InterstitialAd interstitialAd) {
                notifyListenerThatAdWasClicked();
            }
        };
    }

    private RewardedAdListener createRewardedListener() {
        return new RewardedAdListener() {
            @Override
            public void onRewarded(RewardedAd rewardedAd, Reward reward) {
                // The incentive is reported whenever the SDK grants a reward, separately from the
                // open and click events.
                notifyListenerThatUserEarnedIncentive();
            }

            @Override
            public void onAdReady(RewardedAd rewardedAd) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void onAdOpened(RewardedAd rewardedAd) {
                notifyListenerThatAdIsShown();
            }

            @Override
            public void onAdError(RewardedAd rewardedAd, AdError adError) {
                notifyListenerThatAdFailedToLoad(adError.toString());
            }

            @Override
            public void onAdLeftApplication(RewardedAd rewardedAd) {
                notifyListenerThatAdWasClicked();
            }
        };
    }
}
