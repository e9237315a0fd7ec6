// Stand-in for the InLoco ads SDK (not served by any registry here): an interstitial's callbacks.
package com.inlocomedia.android.ads.interstitial;

import com.inlocomedia.android.ads.AdError;

public interface InterstitialAdListener {

    void onAdReady(InterstitialAd interstitialAd);

    void onAdError(InterstitialAd interstitialAd, AdError adError);

    void onAdOpened(InterstitialAd interstitialAd);

    void onAdLeftApplication(InterstitialAd interstitialAd);
}
