package com.taltator.addapptr;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.taltator.addapptr.ad.Ad;
import com.taltator.addapptr.ad.BannerAd;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.ad.NativeAd;
import com.taltator.addapptr.ad.banners.InLocoBanner;
import com.taltator.addapptr.ad.banners.InneractiveBanner;
import com.taltator.addapptr.ad.fullscreens.InLocoFullscreen;
import com.taltator.addapptr.ad.fullscreens.InneractiveFullscreen;
import com.taltator.addapptr.ad.fullscreens.VungleFullscreen;
import com.taltator.addapptr.ad.nativeads.InLocoNativeAd;

import java.util.List;
import java.util.Map;

/**
 * One placement created by the app, with the ad it holds and its load state
 */
class Placement {

    final int id;
    final String name;
    final PlacementSize size;
    final boolean rewarded;
    /**
     * The view that shows a fixed banner placement's current banner; null for other kinds.
     */
    final FrameLayout view;

    /**
     * The loaded ad: the banner on show, or the fullscreen or native ad not used yet.
     */
    Ad ad;
    /**
     * A fullscreen ad that was shown; unloaded when the app comes back.
     */
    FullscreenAd shownAd;
    /**
     * Identifies the waterfall under way; null when no load runs.
     */
    Object currentLoad;
    int impressions;
    int contentGravity = Gravity.CENTER;
    Map<String, List<String>> targetingInfo;
    Runnable autoReload;

    Placement(Context context, int id, String name, PlacementSize size, boolean rewarded) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.rewarded = rewarded;
        view = size.isFixedBanner() ? new FrameLayout(context) : null;
    }

    /**
     * The adapter that serves the network for this placement's kind, or null when there is none.
     */
    Ad createAdapter(AdNetwork network) {
        if (size.getBannerSize() != null) {
            if (network == AdNetwork.INLOCO) {
                return new InLocoBanner();
            } else if (network == AdNetwork.INNERACTIVE) {
                return new InneractiveBanner();
            }
        } else if (size == PlacementSize.Fullscreen) {
            if (network == AdNetwork.INLOCO) {
                return new InLocoFullscreen();
            } else if (network == AdNetwork.INNERACTIVE) {
                return new InneractiveFullscreen();
            } else if (network == AdNetwork.VUNGLE) {
                return new VungleFullscreen();
            }
        } else if (size == PlacementSize.Native && network == AdNetwork.INLOCO) {
            return new InLocoNativeAd();
        }
        return null;
    }

    boolean hasAd() {
        return ad != null && (!(ad instanceof NativeAd) || ((NativeAd) ad).isReady());
    }

    /**
     * Shows the banner in the placement's view, replacing and unloading the previous one.
     */
    void showBanner(BannerAd bannerAd) {
        removeBanner();
        ad = bannerAd;
        if (bannerAd != null) {
            view.addView(bannerAd.getBannerView(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, contentGravity));
        }
    }

    private void removeBanner() {
        view.removeAllViews();
        if (ad != null) {
            ad.unload();
            ad = null;
        }
    }

    void setContentGravity(int gravity) {
        contentGravity = gravity;
        if (view != null && view.getChildCount() > 0) {
            ((FrameLayout.LayoutParams) view.getChildAt(0).getLayoutParams()).gravity = gravity;
            view.requestLayout();
        }
    }

    /**
     * Unloads every ad the placement holds.
     */
    void unloadAll() {
        currentLoad = null;
        if (view != null) {
            removeBanner();
        } else if (ad != null) {
            ad.unload();
            ad = null;
        }
        if (shownAd != null) {
            shownAd.unload();
            shownAd = null;
        }
    }
}
