/*
 * Wraps an InLoco AdView as a BannerAd. load resolves the ad unit through InLocoHelper, creates
 * and sizes the view, attaches a listener and starts an asynchronous request, and the outcome
 * arrives through the listener callbacks. The base class's notify methods pass loaded, failed and
 * clicked events onward. pause, resume and unloadInternal forward lifecycle calls to the view once
 * it exists.
 */
package com.taltator.addapptr.ad.banners;

import android.app.Activity;
import android.view.View;

import com.inlocomedia.android.ads.AdError;
import com.inlocomedia.android.ads.AdRequest;
import com.inlocomedia.android.ads.AdType;
import com.inlocomedia.android.ads.AdView;
import com.inlocomedia.android.ads.AdViewListener;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ad.BannerAd;
import com.taltator.addapptr.ad.networkhelpers.InLocoHelper;
import com.taltator.addapptr.module.TargetingInformation;

public class InLocoBanner extends BannerAd {
    /**
     * Null until load gets past ad unit extraction, so getBannerView returns null before then.
     */
    private AdView banner;


    public InLocoBanner() {
    }

    @Override
    public View getBannerView() {
        return banner;
    }

    @Override
    public boolean load(Activity activity, String adId, BannerSize requestedSize, TargetingInformation targetingInformation) {
        super.load(activity, adId, requestedSize, targetingInformation);

        String adUnitId;
        try {
            adUnitId = InLocoHelper.initAndExtractAdUnit(adId, activity.getApplication());
        } catch (Exception e) {
            // An extraction failure is reported through the listener and also returned as false,
            // and no view is created.
            notifyListenerThatAdFailedToLoad(e.getMessage());
            return false;
        }
        banner = new AdView(activity);
        // Only Banner300x250 gets the medium rectangle type; every other BannerSize gets the small
        // banner.
        if (requestedSize == BannerSize.Banner300x250) {
            banner.setType(AdType.DISPLAY_BANNER_MEDIUM_RECTANGLE);
        } else { // We don't care about the requested size, return whatever the SDK returns
            banner.setType(AdType.DISPLAY_BANNER_SMALL);
        }

        final AdRequest adRequest = new AdRequest();
        adRequest.setAdUnitId(adUnitId);

        banner.setAdListener(createListener());
        banner.loadAd(adRequest);
        // True only means the request was sent; success or failure comes later through the
        // listener.
        return true;
    }

    @Override
    public void pause() {
        // Guards against pause, resume or unload arriving before a view exists, for example after
        // a failed extraction.
        if (banner != null) {
            banner.pause(false);
        }
        super.pause();
    }

    @Override
    public void resume(Activity activity) {
        super.resume(activity);
        if (banner != null) {
            banner.resume();
        }
    }

    @Override
    protected void unloadInternal() {
        if (banner != null) {
            banner.destroy();
        }
    }

    private AdViewListener createListener() {
        return new AdViewListener() {

            @Override
            public void onAdViewReady(AdView adView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void onAdError(AdView adView, AdError adError) {
                notifyListenerThatAdFailedToLoad(adError.toString());
            }

            @Override
            public void onAdLeftApplication(AdView adView) {
                // Leaving the application is the only event reported as a click.
                notifyListenerThatAdWasClicked();
            }
        };
    }
}
