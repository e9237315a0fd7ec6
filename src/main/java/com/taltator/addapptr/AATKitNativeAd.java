package com.taltator.addapptr;

import android.view.View;
import android.view.ViewGroup;

/**
 * A loaded native ad, as the app sees it
 */
public interface AATKitNativeAd {

    void attachToLayout(ViewGroup adView, View adChoices, View panelLayout);

    View getBrandingLogo();

    boolean isExpired();

    boolean isReady();
}
