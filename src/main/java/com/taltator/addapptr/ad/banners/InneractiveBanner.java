/*
 * Wraps an Inneractive banner view as a BannerAd. load first refuses to run when consent is
 * required and withheld for the network. It then picks a rectangle or banner type, and rejects a
 * placement whose size does not match the banner that the screen width would give. After that it
 * initializes the shared ad manager through InneractiveHelper, configures the view and starts
 * loading, and the listener reports loaded, failed and clicked events. unloadInternal destroys the
 * view and the shared manager.
 */
package com.taltator.addapptr.ad.banners;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.BannerAd;
import com.taltator.addapptr.ad.networkhelpers.InneractiveHelper;
import com.taltator.addapptr.module.TargetingInformation;

public class InneractiveBanner extends BannerAd {
    /**
     * Screen width in density-independent pixels at or above which the screen counts as
     * leaderboard-wide.
     */
    private static final int LEADERBOARD_BANNER_WIDTH = 728;
    private InneractiveAdView banner;

    public InneractiveBanner() {
    }

    @Override
    public View getBannerView() {
        return banner;
    }

    @Override
    public boolean load(final Activity activity, String adId, BannerSize requestedSize, TargetingInformation targetingInformation) {
        super.load(activity, adId, requestedSize, targetingInformation);

        // Both conditions must hold to refuse; when consent is not required, or its state is
        // anything but WITHHELD, loading goes ahead.
        if (ConsentHelper.isConsentRequired() && 
        		ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD) {
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
        	return false;
        }

        InneractiveAdView.AdType type;
        if (requestedSize == BannerSize.Banner300x250) {
            type = InneractiveAdView.AdType.Rectangle;
        } else {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Pixels divided by density gives dp; for example, 1440 px at density 3.0 is 480 dp,
            // which is below 728, so only Banner320x53 passes.
            float densityIndependentWidth = metrics.widthPixels / metrics.density;
            // A wide screen demands Banner768x90 and a narrow one Banner320x53, and any other
            // pairing fails before the view is created; for example, 1536 px at density 2.0 is 768
            // dp, so a Banner320x53 request is refused.
            if ((densityIndependentWidth >= LEADERBOARD_BANNER_WIDTH && requestedSize != BannerSize.Banner768x90)
            		|| (densityIndependentWidth < LEADERBOARD_BANNER_WIDTH && requestedSize != BannerSize.Banner320x53)) {
                notifyListenerThatAdFailedToLoad("Banner placement size does not match banner size that would be returned by Inneractive SDK.");
                return false;
            }
            type = InneractiveAdView.AdType.Banner;
        }

        InneractiveHelper.initializeInneractiveAdManager(activity);
        banner = new InneractiveAdView(activity, adId, type);
        banner.setMediationName(InneractiveMediationName.OTHER);
        banner.setRefreshInterval(0);
        // Keywords are set as one comma-joined string, and only when keyword targeting is present.
        if (targetingInformation.hasKeywordTargeting()) {
            banner.setKeywords(targetingInformation.getValuesAsString(","));
        }

        banner.setBannerAdListener(createBannerListener());
        banner.loadAd();
        return true;
    }

    @Override
    public void unloadInternal() {
        if (banner != null) {
            banner.destroy();
            // Nulling the field turns a repeated unload into a no-op, so the manager is destroyed
            // once per created view.
            banner = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }

    private InneractiveAdView.InneractiveBannerAdListener createBannerListener() {
        return new InneractiveAdView.InneractiveBannerAdListener() {
            @Override
            public void inneractiveBannerClicked(InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasClicked();
            }

            @Override
            public void inneractiveBannerExpanded(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveBannerCollapsed(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveBannerLoaded(InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveBannerFailed(InneractiveAdView inneractiveAdView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveBannerResized(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {
            }
        };
    }
}
