/*
 * Adapts an InLoco native ad to the NativeAd contract. load initialises the network through
 * InLocoHelper and sends an asynchronous request; the listener from createListener stores the
 * response, copies its texts and image URLs into the asset map and reports success or failure.
 * attachToLayout gives the laid-out view to an impression tracker and a click handler, so it
 * relies on load having run first. Detected impressions and clicks are reported to the listener
 * and forwarded to the stored response. unloadInternal drops the tracker and response, which makes
 * isReady false again.
 */
package com.taltator.addapptr.ad.nativeads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.inlocomedia.android.ads.AdError;
import com.inlocomedia.android.ads.AdRequest;
import com.inlocomedia.android.ads.nativeads.NativeAdManager;
import com.inlocomedia.android.ads.nativeads.NativeAdResponse;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ad.NativeAd;
import com.taltator.addapptr.ad.networkhelpers.InLocoHelper;
import com.taltator.addapptr.module.NativeAdViewImpressionTracker;
import com.taltator.addapptr.module.TargetingInformation;

public class InLocoNativeAd extends NativeAd implements NativeAdViewImpressionTracker.NativeAdViewImpressionListener {

    private NativeAdViewImpressionTracker impressionTracker;
    /**
     * Set only when a response arrives; isReady reports whether it is present, and
     * onImpressionDetected checks it before registering.
     */
    private NativeAdResponse loadedNativeAd;

    private NativeAdManager.RequestListener createListener() {
        return new NativeAdManager.RequestListener() {
            @Override
            public void onAdError(AdError error) {
                notifyListenerThatAdFailedToLoad(error.toString());
            }

            @Override
            public void onAdReceived(NativeAdResponse nativeAdResponse) {
                // Stored before the assets and the loaded notification, so isReady is already true
                // when the listener hears about the load.
                loadedNativeAd = nativeAdResponse;
                setAsset("headline", nativeAdResponse.getTitle());
                setAsset("description", nativeAdResponse.getDescription());
                setAsset("cta", nativeAdResponse.getCallToAction());
                setAsset("icon", nativeAdResponse.getIconUrl());
                setAsset("main", nativeAdResponse.getMainImageUrl());
                notifyListenerThatAdWasLoaded();
            }
        };
    }

    @Override
    public void attachToLayout(ViewGroup adView, View adChoices, View panelLayout) {
        super.attachToLayout(adView, adChoices, panelLayout);
        if (adView != null) {
            impressionTracker.attachToView(adView);
            // A click is reported to the listener first, then passed to the network response with
            // the clicked view's context.
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListenerThatAdWasClicked();
                    loadedNativeAd.performClick(v.getContext());
                }
            });
        }
    }

    @Override
    public View getBrandingLogo() {
        return null;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isReady() {
        return loadedNativeAd != null;
    }

    @Override
    public boolean load(Activity activity, String parameters, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, parameters, size, targetingInformation);
        String adUnitId;
        try {
            // Any exception from the helper ends the load here: the failure is reported with the
            // exception message and no request is sent.
            adUnitId = InLocoHelper.initAndExtractAdUnit(parameters, activity.getApplication());
        } catch (Exception e) {
            notifyListenerThatAdFailedToLoad(e.getMessage());
            return false;
        }
        AdRequest adRequest = new AdRequest();
        adRequest.setAdUnitId(adUnitId);

        // Created on each load, before the request, so it exists by the time attachToLayout hands
        // it the ad view.
        impressionTracker = new NativeAdViewImpressionTracker(0, 0, this);
        NativeAdManager.requestAd(activity, adRequest, createListener());
        return true;
    }

    @Override
    public void onImpressionDetected() {
        notifyListenerThatAdIsShown();
        if (loadedNativeAd != null) {
            loadedNativeAd.registerImpression(getActivity());
        }
    }

    @Override
    public void unloadInternal() {
        super.unloadInternal();
        if (impressionTracker != null) {
            impressionTracker.destroy();
            impressionTracker = null;
        }
        loadedNativeAd = null;
    }
}
