// Stand-in for the Inneractive ads SDK (not served by any registry here): a banner view. A load answers
// loaded while the ad manager is initialized, else failed.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.view.View;

public class InneractiveAdView extends View {

    public enum AdType {
        Banner, Rectangle, Interstitial
    }

    public interface InneractiveBannerAdListener {

        void inneractiveBannerClicked(InneractiveAdView inneractiveAdView);

        void inneractiveBannerExpanded(InneractiveAdView inneractiveAdView);

        void inneractiveBannerCollapsed(InneractiveAdView inneractiveAdView);

        void inneractiveBannerLoaded(InneractiveAdView inneractiveAdView);

        void inneractiveBannerFailed(InneractiveAdView inneractiveAdView, InneractiveErrorCode inneractiveErrorCode);

        void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView);

        void inneractiveBannerResized(InneractiveAdView inneractiveAdView);

        void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView);
    }

    final String appId;
    final AdType adType;
    private InneractiveBannerAdListener bannerListener;

    public InneractiveAdView(Context context, String appId, AdType adType) {
        super(context);
        this.appId = appId;
        this.adType = adType;
    }

    public void setMediationName(InneractiveMediationName mediationName) {
    }

    /**
     * Empty here, so a banner never reloads by itself, whereas in the Inneractive SDK this sets
     * how often a banner refreshes.
     */
    public void setRefreshInterval(int seconds) {
    }

    public void setKeywords(String keywords) {
        InneractiveAdManager.log("keywords " + keywords);
    }

    public void setBannerAdListener(InneractiveBannerAdListener listener) {
        bannerListener = listener;
    }

    public void loadAd() {
        InneractiveAdManager.log("loadAd " + adType + " " + appId);
        final boolean served = InneractiveAdManager.isInitialized();
        InneractiveAdManager.answer(new Runnable() {
            @Override
            public void run() {
                onLoadAnswer(served);
            }
        });
    }

    void onLoadAnswer(boolean served) {
        if (bannerListener == null) {
            return;
        }
        if (served) {
            bannerListener.inneractiveBannerLoaded(this);
        } else {
            bannerListener.inneractiveBannerFailed(this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
        }
    }

    public void destroy() {
        bannerListener = null;
        InneractiveAdManager.log("destroy " + adType);
    }
}
