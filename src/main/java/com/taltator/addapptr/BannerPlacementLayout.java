package com.taltator.addapptr;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltator.addapptr.ad.BannerAd;

/**
 * One banner delivered by a multi-size placement. The app places it; destroy removes it and
 * unloads its ad.
 */
public class BannerPlacementLayout extends FrameLayout {

    private final BannerAd bannerAd;

    BannerPlacementLayout(Context context, BannerAd bannerAd) {
        super(context);
        this.bannerAd = bannerAd;
    }

    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        bannerAd.unload();
    }
}
