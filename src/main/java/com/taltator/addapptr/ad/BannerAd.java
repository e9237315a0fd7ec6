package com.taltator.addapptr.ad;

import android.view.View;

/**
 * An adapter whose ad is a view shown inside the placement
 */
public abstract class BannerAd extends Ad {

    public abstract View getBannerView();
}
