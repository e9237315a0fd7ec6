// Stand-in for the Inneractive ads SDK (not served by any registry here): an interstitial. showAd() plays
// it when loaded and answers shown.
package com.inneractive.api.ads.sdk;

import android.content.Context;

/**
 * onLoadAnswer sets ready from whether the ad was served, and showAd() clears ready and later
 * reports shown without playing any ad, so each load allows one show.
 */
public class InneractiveInterstitialView extends InneractiveAdView {

    public interface InneractiveInterstitialAdListener {

        void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode);

        void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView);

        void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView);
    }

    private InneractiveInterstitialAdListener interstitialListener;
    private boolean ready;

    public InneractiveInterstitialView(Context context, String appId) {
        super(context, appId, AdType.Interstitial);
    }

    public void setInterstitialAdListener(InneractiveInterstitialAdListener listener) {
        interstitialListener = listener;
    }

    public void setVideoConfig(InneractiveFullscreenVideoConfig videoConfig) {
        InneractiveAdManager.log("video config " + videoConfig);
    }

    @Override
    void onLoadAnswer(boolean served) {
        if (interstitialListener == null) {
            return;
        }
        ready = served;
        if (served) {
            interstitialListener.inneractiveInterstitialLoaded(this);
        } else {
            // Every failure reports SDK_NOT_INITIALIZED, the only code this enum defines, whereas
            // the real SDK reports a code matching the cause.
            interstitialListener.inneractiveInterstitialFailed(this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd() {
        if (!ready) {
            return false;
        }
        ready = false;
        InneractiveAdManager.log("showAd " + appId);
        InneractiveAdManager.answer(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener != null) {
                    interstitialListener.inneractiveInterstitialShown(InneractiveInterstitialView.this);
                }
            }
        });
        return true;
    }

    @Override
    public void destroy() {
        interstitialListener = null;
        super.destroy();
    }
}
