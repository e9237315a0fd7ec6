// Stand-in for the InLoco ads SDK (not served by any registry here): a banner's callbacks.
package com.inlocomedia.android.ads;

public interface AdViewListener {

    void onAdViewReady(AdView adView);

    void onAdError(AdView adView, AdError adError);

    void onAdLeftApplication(AdView adView);
}
