/*
 * Loads an Inneractive interstitial as a FullscreenAd. load refuses to run when consent is
 * required and withheld for the network. Otherwise it initializes the shared ad manager through
 * InneractiveHelper, builds and configures the interstitial view and starts loading, and results
 * arrive through the listener. showInternal reports "shown" itself when showAd succeeds, because
 * the listener's shown callback forwards nothing. unloadInternal destroys the view and the shared
 * manager.
 */
package com.taltator.addapptr.ad.fullscreens;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveActivityOrientationMode;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveFullscreenVideoConfig;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.inneractive.api.ads.sdk.InterstitialVideoSkipMode;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.ad.networkhelpers.InneractiveHelper;
import com.taltator.addapptr.module.TargetingInformation;

public class InneractiveFullscreen extends FullscreenAd {
    private InneractiveInterstitialView interstitial;

    public InneractiveFullscreen() {
    }

    @Override
    public boolean load(Activity activity, String adId, BannerSize requestedSize, TargetingInformation targetingInformation) {
        super.load(activity, adId, requestedSize, targetingInformation);

        // Loading stops only when consent is both required and WITHHELD for Inneractive; any other
        // consent state lets it proceed.
        if (ConsentHelper.isConsentRequired() && 
        		ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD) {
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
            return false;
        }
		
        // The manager is initialized before the view is created and torn down again in
        // unloadInternal.
        InneractiveHelper.initializeInneractiveAdManager(activity);
        interstitial = new InneractiveInterstitialView(activity, adId);
        interstitial.setMediationName(InneractiveMediationName.OTHER);
        // Keywords are joined with commas into one string, and are set only when targeting has
        // keywords.
        if (targetingInformation.hasKeywordTargeting()) {
            interstitial.setKeywords(targetingInformation.getValuesAsString(","));
        }
        interstitial.setInterstitialAdListener(createListener());

        // The video config, with its immediate skip mode, is attached before loadAd is called.
        final InneractiveFullscreenVideoConfig videoConfig = new InneractiveFullscreenVideoConfig();
        videoConfig.setSkipMode(InterstitialVideoSkipMode.Immediately);
        videoConfig.setActivityOrientationMode(InneractiveActivityOrientationMode.FULL_USER);
        interstitial.setVideoConfig(videoConfig);

        interstitial.loadAd();
        return true;
    }

    @Override
    public boolean showInternal() {
        // "Shown" is reported only when the view is ready and showAd returns true; if either check
        // fails, false is returned without any notification.
        if (interstitial.isReady()) {
            if (interstitial.showAd()) {
                notifyListenerThatAdIsShown();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void unloadInternal() {
        if (interstitial != null) {
            interstitial.destroy();
            // Nulling the field after destroy turns a repeated unload into a no-op, so the manager
            // is destroyed once per created view.
            interstitial = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }

    private InneractiveInterstitialView.InneractiveInterstitialAdListener createListener() {
        return new InneractiveInterstitialView.InneractiveInterstitialAdListener() {
            @Override
            public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            // showInternal reports "shown" instead, so leaving this empty avoids a duplicate
            // notification.
            @Override
            public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {
            }

            @Override
            public void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasClicked();
            }

            // Dismissal, video completion, external-app and browser events are not forwarded.
            @Override
            public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {
            }

            @Override
            public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {
            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {
            }
        };
    }
}
