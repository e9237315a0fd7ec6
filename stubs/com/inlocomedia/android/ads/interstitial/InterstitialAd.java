// Stand-in for the InLoco ads SDK (not served by any registry here): an interstitial ad.
package com.inlocomedia.android.ads.interstitial;

import android.content.Context;

import com.inlocomedia.android.ads.AdError;
import com.inlocomedia.android.ads.AdRequest;
import com.inlocomedia.android.ads.InLocoAds;

/**
 * Loading checks the request through InLocoAds and answers ready or error later, while show() only
 * logs and later reports opened, with no ad drawn.
 */
public class InterstitialAd {

    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        InLocoAds.log("interstitial loadAd");
        final AdError error = InLocoAds.check(request);
        InLocoAds.answer(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                if (error == null) {
                    listener.onAdReady(InterstitialAd.this);
                } else {
                    listener.onAdError(InterstitialAd.this, error);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        InLocoAds.log("interstitial show");
        InLocoAds.answer(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened(InterstitialAd.this);
            }
        });
    }
}
