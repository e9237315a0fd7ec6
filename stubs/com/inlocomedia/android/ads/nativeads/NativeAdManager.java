// Stand-in for the InLoco ads SDK (not served by any registry here): native ad requests.
package com.inlocomedia.android.ads.nativeads;

import android.content.Context;

import com.inlocomedia.android.ads.AdError;
import com.inlocomedia.android.ads.AdRequest;
import com.inlocomedia.android.ads.InLocoAds;

/**
 * A request that passes InLocoAds.check is answered with content made from its ad unit id, not
 * fetched.
 */
public final class NativeAdManager {

    public interface RequestListener {

        void onAdError(AdError error);

        void onAdReceived(NativeAdResponse nativeAdResponse);
    }

    public static void requestAd(Context context, final AdRequest request, final RequestListener listener) {
        InLocoAds.log("native requestAd");
        final AdError error = InLocoAds.check(request);
        InLocoAds.answer(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onAdReceived(new NativeAdResponse(request.getAdUnitId()));
                } else {
                    listener.onAdError(error);
                }
            }
        });
    }
}
