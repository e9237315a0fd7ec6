/*
 * Loads Vungle fullscreen ads, interstitial or rewarded, through the static Vungle SDK. Two static
 * fields coordinate instances: inUse lets only one instance hold the SDK at a time, and
 * initializedId ties the SDK to the id whose initialization succeeded. load parses the id and
 * passes these checks. It then initializes the SDK or reuses it, applies consent and calls
 * loadVungleAd, which reports "loaded" at once if the placement can already play and otherwise
 * requests the ad. Load and playback callbacks are filtered by placement id before they reach the
 * base class's notifications.
 */
package com.taltator.addapptr.ad.fullscreens;

import android.app.Activity;
import android.util.Log;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.module.Logger;
import com.taltator.addapptr.module.TargetingInformation;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleFullscreen extends FullscreenAd {
	/**
	 * Set only in the init success callback, to the full stripped id. While it is null, init has
	 * not succeeded, so the next load tries init again.
	 */
	private static String initializedId;
    /**
     * A lock shared by all instances; thisInstanceInUse records whether this instance holds it.
     */
    private static boolean inUse;

    private String placementId;
    private boolean thisInstanceInUse;
    /**
     * Reset at each load; once it is true, the load callback sends no further loaded or error
     * reports.
     */
    private boolean notifiedAdLoaded;
    private boolean isRewarded;

    public VungleFullscreen() {
    }

    @Override
    public boolean load(Activity activity, String adId, BannerSize requestedSize, TargetingInformation targetingInformation) {
        super.load(activity, adId, requestedSize, targetingInformation);
        // The rewarded flag only decides whether a completed playback reports an incentive.
        isRewarded = adId.startsWith("RewardedVideo");
        String finalAdId = removeRewardedVideoPrefix(adId);

        // Part 0 goes to Vungle.init and part 1 is the placement; for example, "abc:xyz" gives
        // "abc" and "xyz", and any parts after the second are ignored.
        final String[] adIdParts = finalAdId.split(":");
        if (adIdParts.length < 2) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "not enough arguments for Vungle config! Check your network key configuration.");
            }
            notifyListenerThatAdFailedToLoad("adId doesn't have two required parts");
            return false;
        }
        // Only one instance at a time may use the Vungle fullscreen.
        if (inUse) {
            notifyListenerThatAdFailedToLoad("Vungle fullscreen is already used on different placement.");
            return false;
        }
        // The comparison uses the whole stripped id, so a different placement under the same first
        // part is also refused.
        if (initializedId != null && !finalAdId.equals(initializedId)) {
            notifyListenerThatAdFailedToLoad("Vungle fullscreen is already initialized with different adId.");
            return false;
        }
        // The lock is taken before the asynchronous init finishes, so a second load arriving
        // during init is refused by the inUse check.
        inUse = true;
        thisInstanceInUse = true;
        notifiedAdLoaded = false;
        if (initializedId == null) {
            Vungle.init(adIdParts[0], activity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                	initializedId = finalAdId;
                	// Consent is sent to the SDK only when it is required, and only for OBTAINED
                	// or WITHHELD; any other state sends no update.
                	if (ConsentHelper.isConsentRequired()) {
                		if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.OBTAINED) {
                			Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                		} else if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.WITHHELD) {
                			Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                		}
                	}
                	loadVungleAd(adIdParts[1]);
                }

                @Override
                public void onError(final Throwable throwable) {
                    notifyListenerThatAdFailedToLoad("Failed to initialize: " + throwable.getMessage());
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                }
            });
        } else {
        	// This repeats the consent update from the init success path, because init is skipped
        	// once an id is recorded.
        	if (ConsentHelper.isConsentRequired()) {
        		if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.OBTAINED) {
        			Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
        		} else if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.WITHHELD) {
        			Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
        		}
        	}
            loadVungleAd(adIdParts[1]);
        }
        return true;
    }

    @Override
    public boolean showInternal() {
        // The ad is shown only when the SDK reports the placement playable, with a new AdConfig
        // each time.
        if (Vungle.canPlayAd(placementId)) {
            Vungle.playAd(placementId, new AdConfig(), createPlaybackListener());
            return true;
        }
        return false;
    }

    @Override
    protected void unloadInternal() {
        // An instance refused by the checks above holds no flag, as unload clears it, so its
        // unload leaves the other instance's lock alone.
        if (thisInstanceInUse) {
            inUse = false;
            thisInstanceInUse = false;
        }
    }

    private void loadVungleAd(String placementId) {
        // The field is set before any callback can fire, because the load and play callbacks
        // compare incoming ids against it.
        VungleFullscreen.this.placementId = placementId;
        // A placement that can already play is reported as loaded at once, without a new request.
        if (Vungle.canPlayAd(placementId)) {
            notifiedAdLoaded = true;
            notifyListenerThatAdWasLoaded();
        } else {
            Vungle.loadAd(placementId, createLoadCallback());
        }
    }

    private LoadAdCallback createLoadCallback() {
        return new LoadAdCallback() {
            @Override
            public void onAdLoad(String id) {
                // Callbacks may name other placements. notifiedAdLoaded makes sure "loaded" is
                // reported once per load and suppresses any error after it.
                if (!notifiedAdLoaded && id.equals(placementId)) {
                    notifiedAdLoaded = true;
                    notifyListenerThatAdWasLoaded();
                }
            }

            @Override
            public void onError(String id, final Throwable throwable) {
                // Errors for another placement, or errors after "loaded" was reported, are
                // dropped.
                if (!notifiedAdLoaded && id.equals(placementId)) {
                    notifyListenerThatAdFailedToLoad(throwable.getMessage());
                }
            }
        };
    }

    private PlayAdCallback createPlaybackListener() {
        return new PlayAdCallback() {
            @Override
            public void onAdStart(String id) {
                if (id.equals(placementId)) {
                    notifyListenerThatAdIsShown();
                }
            }

            @Override
            public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                if (id.equals(placementId)) {
                    // Clicks are reported when the ad ends, from the call-to-action flag, not at
                    // the moment of the click.
                    if (isCTAClicked) {
                        notifyListenerThatAdWasClicked();
                    }
                    // An incentive needs both a completed playback and a rewarded load; for
                    // example, a rewarded ad closed early reports at most a click.
                    if (completed && isRewarded) {
                        notifyListenerThatUserEarnedIncentive();
                    }
                }
            }

            @Override
            public void onError(String id, final Throwable throwable) {
                if (id.equals(placementId)) {
                    // Playback errors use the failed-to-load notification, with a prefix that
                    // tells them apart from load errors.
                    notifyListenerThatAdFailedToLoad("Failed to play: " + throwable.getMessage());
                }
            }
        };
    }
}
