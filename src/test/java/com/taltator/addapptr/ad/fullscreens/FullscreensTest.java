/*
 * Checks the fullscreen adapters: rewarded or interstitial chosen by the "RewardedVideo" adId
 * prefix, show() refusing until a load has been delivered, consent gating, and the placement rule
 * of VungleFullscreen. Events reach the RecordingListener only when answered() idles the main
 * looper, so show() returns false between load and idling. Each test checks both the listener
 * events and the calls logged under the network's tag. setUp clears that log and resets consent to
 * unknown.
 */
package com.taltator.addapptr.ad.fullscreens;

import static com.taltator.addapptr.ad.RecordingListener.sdkLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.RecordingListener;
import com.taltator.addapptr.module.TargetingInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullscreensTest {

    // Vungle allows one adId per process, so every Vungle test uses this one.
    private static final String VUNGLE_AD_ID = "vungleApp:placement";
    private Activity activity;
    private final TargetingInformation noKeywords = new TargetingInformation(null);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unknown consent with the first flag true; single tests switch to withheld or obtained
        // consent before loading.
        ConsentHelper.configure(activity, true, AATKit.Consent.UNKNOWN, null);
        ShadowLog.clear();
    }

    @Test
    public void inLocoFullscreenLoadsRewardedOrInterstitialByPrefixAndShowsOnceLoaded() {
        InLocoFullscreen rewarded = new InLocoFullscreen();
        RecordingListener rewardedListener = RecordingListener.on(rewarded);
        InLocoFullscreen interstitial = new InLocoFullscreen();
        RecordingListener interstitialListener = RecordingListener.on(interstitial);

        // The prefix makes a rewarded load of unit "reward"; without it the load is an
        // interstitial, logged without a unit.
        assertTrue(rewarded.load(activity, "RewardedVideoapp:reward", null, noKeywords));
        assertTrue(interstitial.load(activity, "app:inter", null, noKeywords));
        // The load hasn't been delivered yet, so there is nothing to show.
        assertFalse(rewarded.show());
        // Idling delivers both loads, which is why the interstitial can show below without its own
        // answered() call.
        assertEquals(Collections.singletonList("loaded"), rewardedListener.answered());
        assertTrue(rewarded.show());
        assertTrue(interstitial.show());

        // A rewarded show reports "shown" and then "incentive"; the interstitial gets no
        // incentive.
        assertEquals(Arrays.asList("loaded", "shown", "incentive"), rewardedListener.answered());
        assertEquals(Arrays.asList("loaded", "shown"), interstitialListener.events);
        assertEquals(Arrays.asList("rewarded loadAd reward", "interstitial loadAd", "rewarded show", "interstitial show"),
                sdkLog("InLoco").subList(sdkLog("InLoco").size() - 4, sdkLog("InLoco").size()));
        rewarded.unload();
        // After unload the ad can't be shown again.
        assertFalse(rewarded.show());
    }

    @Test
    public void inneractiveFullscreenShowsWhenReadyAndReleasesTheManager() {
        InneractiveFullscreen fullscreen = new InneractiveFullscreen();
        RecordingListener listener = RecordingListener.on(fullscreen);

        ConsentHelper.configure(activity, true, AATKit.Consent.WITHHELD, null);
        // Withheld consent fails at once and leaves no network call in the log, so the log starts
        // with the later load.
        assertFalse(fullscreen.load(activity, "spot", null, noKeywords));
        ConsentHelper.configure(activity, true, AATKit.Consent.OBTAINED, null);
        assertTrue(fullscreen.load(activity, "spot", null, noKeywords));
        // show needs the load delivered by the looper first.
        assertFalse(fullscreen.show());
        listener.answered();
        assertTrue(fullscreen.show());
        fullscreen.unload();

        assertEquals(Arrays.asList("failed: GDPR consent witheld. Inneractive ads will not load.", "loaded", "shown"),
                listener.events);
        // One load logs manager initialize, the video config and loadAd; unload destroys the
        // interstitial and then the manager, which no other fullscreen holds.
        assertEquals(Arrays.asList("manager initialize", "video config Immediately FULL_USER", "loadAd Interstitial spot",
                "showAd spot", "destroy Interstitial", "manager destroy"), sdkLog("Inneractive"));
    }

    @Test
    public void vunglePlaysALoadedAdAndRewardsOnlyACompletedRewardedOne() {
        // Obtained consent is passed on as OPTED_IN.
        ConsentHelper.configure(activity, true, AATKit.Consent.OBTAINED, null);
        VungleFullscreen rewarded = new VungleFullscreen();
        RecordingListener rewardedListener = RecordingListener.on(rewarded);
        assertTrue(rewarded.load(activity, "RewardedVideo" + VUNGLE_AD_ID, null, noKeywords));
        assertEquals(Collections.singletonList("loaded"), rewardedListener.answered());
        assertTrue(rewarded.show());
        assertEquals(Arrays.asList("loaded", "shown", "incentive"), rewardedListener.answered());
        // A played ad is used up, so a second show fails until the ad is loaded again.
        assertFalse(rewarded.show());
        rewarded.unload();
        // The same adId can be loaded again after unload, adding a fourth event.
        assertTrue(rewarded.load(activity, "RewardedVideo" + VUNGLE_AD_ID, null, noKeywords));
        assertEquals(Arrays.asList("loaded", "shown", "incentive", "loaded"), rewardedListener.answered());
        rewarded.unload();

        // Unlike InneractiveFullscreen, VungleFullscreen still loads and shows with withheld
        // consent, and passes it on as OPTED_OUT.
        ConsentHelper.configure(activity, true, AATKit.Consent.WITHHELD, null);
        VungleFullscreen interstitial = new VungleFullscreen();
        RecordingListener interstitialListener = RecordingListener.on(interstitial);
        assertTrue(interstitial.load(activity, VUNGLE_AD_ID, null, noKeywords));
        interstitialListener.answered();
        assertTrue(interstitial.show());
        assertEquals(Arrays.asList("loaded", "shown"), interstitialListener.answered());
        interstitial.unload();

        List<String> calls = sdkLog("Vungle");
        // calls.toString() is the failure message, so a mismatch prints the whole log.
        assertTrue(calls.toString(), calls.contains("updateConsentStatus OPTED_IN 1.0.0"));
        // The second-to-last entry is the withheld-consent update made for the interstitial part.
        assertEquals("updateConsentStatus OPTED_OUT 1.0.0", calls.get(calls.size() - 2));
    }

    @Test
    public void vungleRefusesMalformedAdIdsASecondUserAndAnotherAdId() {
        VungleFullscreen first = new VungleFullscreen();
        RecordingListener firstListener = RecordingListener.on(first);
        VungleFullscreen second = new VungleFullscreen();
        RecordingListener secondListener = RecordingListener.on(second);

        // An adId without two parts is refused before the placement check, with its own message.
        assertFalse(second.load(activity, "onlyOnePart", null, noKeywords));
        assertTrue(first.load(activity, VUNGLE_AD_ID, null, noKeywords));
        // first holds the placement, so second is refused even with the identical adId.
        assertFalse(second.load(activity, VUNGLE_AD_ID, null, noKeywords));
        assertEquals(Collections.singletonList("loaded"), firstListener.answered());
        // Unloading second, which never loaded, doesn't free the placement, so the next load fails
        // with the same message.
        second.unload();
        assertFalse(second.load(activity, VUNGLE_AD_ID, null, noKeywords));
        first.unload();
        // Even after first unloads, another placement under the same app part is refused with the
        // "initialized with different adId" message, while the original adId then loads.
        assertFalse(second.load(activity, "vungleApp:otherPlacement", null, noKeywords));
        assertTrue(second.load(activity, VUNGLE_AD_ID, null, noKeywords));
        second.unload();

        // All four refusals are reported at once; only the final "loaded" needs the looper.
        assertEquals(Arrays.asList("failed: adId doesn't have two required parts",
                "failed: Vungle fullscreen is already used on different placement.",
                "failed: Vungle fullscreen is already used on different placement.",
                "failed: Vungle fullscreen is already initialized with different adId.", "loaded"),
                secondListener.answered());
    }
}
