// Stand-in for the InLoco ads SDK (not served by any registry here): a banner view. A click on it
// leaves the application, as a banner's landing page would.
package com.inlocomedia.android.ads;

import android.content.Context;
import android.view.View;

/**
 * Imitates a banner view that never fetches an ad. A load is answered later on the main looper,
 * from InLocoAds.check alone. Destroy clears the listener, so any answer still queued is dropped.
 */
public class AdView extends View {

    private AdType type = AdType.DISPLAY_BANNER_SMALL;
    private AdViewListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setType(AdType type) {
        this.type = type;
    }

    public void setAdListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        InLocoAds.log("banner loadAd " + type);
        final AdError error = InLocoAds.check(request);
        InLocoAds.answer(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onAdViewReady(AdView.this);
                } else {
                    listener.onAdError(AdView.this, error);
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        InLocoAds.answer(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLeftApplication(AdView.this);
                }
            }
        });
        return handled;
    }

    public void pause(boolean finishing) {
        InLocoAds.log("banner pause");
    }

    public void resume() {
        InLocoAds.log("banner resume");
    }

    public void destroy() {
        listener = null;
        InLocoAds.log("banner destroy");
    }
}
