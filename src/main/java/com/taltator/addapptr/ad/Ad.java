package com.taltator.addapptr.ad;

import android.app.Activity;

import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.module.TargetingInformation;

/**
 * What every network adapter shares: the activity it loads in, and the one listener that hears
 * about its loads, clicks, impressions and incentives.
 */
public abstract class Ad {

    public interface Listener {
        void onAdLoaded(Ad ad);

        void onAdFailedToLoad(Ad ad, String message);

        void onAdClicked(Ad ad);

        void onAdShown(Ad ad);

        void onUserEarnedIncentive(Ad ad);
    }

    private Listener listener;
    private Activity activity;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the activity and starts loading. Returns false when the load failed at once; success or failure of a started
     * load arrives at the listener.
     */
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        this.activity = activity;
        return true;
    }

    public void pause() {
    }

    public void resume(Activity activity) {
        this.activity = activity;
    }

    public void unload() {
        unloadInternal();
    }

    protected abstract void unloadInternal();

    protected Activity getActivity() {
        return activity;
    }

    protected void notifyListenerThatAdWasLoaded() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    protected void notifyListenerThatAdFailedToLoad(String message) {
        if (listener != null) {
            listener.onAdFailedToLoad(this, message);
        }
    }

    protected void notifyListenerThatAdWasClicked() {
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    protected void notifyListenerThatAdIsShown() {
        if (listener != null) {
            listener.onAdShown(this);
        }
    }

    protected void notifyListenerThatUserEarnedIncentive() {
        if (listener != null) {
            listener.onUserEarnedIncentive(this);
        }
    }
}
