/*
 * Drives the AATKit facade end to end under Robolectric, checking the ordered log of delegate
 * callbacks. Each test initializes it with JSON rules built by rules and rule, creates placements
 * and starts loads. Callbacks arrive on the main looper, so idle must run before a test reads
 * events; init idles once after resuming the activity. AATKit is used only through static calls,
 * so tearDown destroys it and resets networks and targeting to keep one test's settings out of the
 * next. Calls into the ad SDKs are checked through the per-SDK log that sdkLog returns.
 */
package com.taltator.addapptr;

import static com.taltator.addapptr.ad.RecordingListener.sdkLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inlocomedia.android.ads.AdView;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.taltator.addapptr.ad.VASTAdData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AATKitTest {

    private Activity activity;
    /**
     * Ordered log of callbacks, each written as the callback name followed by the placement id or
     * flag. Tests compare the whole list, so any extra, missing or reordered callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled only by the multi-size callback, because such banners come in their own layout and
     * not in the placement view.
     */
    private BannerPlacementLayout multiSizeLayout;

    /**
     * Turns every callback into one string in events; the banner-view callback also keeps the
     * layout it receives.
     */
    private final AATKit.Delegate delegate = new AATKit.Delegate() {
        @Override
        public void aatkitUnknownBundleId() {
            events.add("UnknownBundleId");
        }

        @Override
        public void aatkitObtainedAdRules(boolean obtainedAdRules) {
            events.add("ObtainedAdRules " + obtainedAdRules);
        }

        @Override
        public void aatkitHaveAd(int placementId) {
            events.add("HaveAd " + placementId);
        }

        @Override
        public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
            events.add("HaveVASTAd " + placementId);
        }

        @Override
        public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout layout) {
            multiSizeLayout = layout;
            events.add("HaveAdWithBannerView " + placementId);
        }

        @Override
        public void aatkitNoAd(int placementId) {
            events.add("NoAd " + placementId);
        }

        @Override
        public void aatkitShowingEmpty(int placementId) {
            events.add("ShowingEmpty " + placementId);
        }

        @Override
        public void aatkitUserEarnedIncentive(int placementId) {
            events.add("Incentive " + placementId);
        }

        @Override
        public void aatkitPauseForAd(int placementId) {
            events.add("PauseForAd " + placementId);
        }

        @Override
        public void aatkitResumeAfterAd(int placementId) {
            events.add("ResumeAfterAd " + placementId);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Empties Robolectric's captured log so each test starts without output from earlier ones.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Network switches, keyword networks and targeting info are held behind static calls and
        // outlive destroy unless they are reset here for every network.
        AATKit.destroy();
        for (AdNetwork network : AdNetwork.values()) {
            AATKit.setNetworkEnabled(network, true);
            AATKit.removeAdNetworkForKeywordTargeting(network);
        }
        AATKit.setTargetingInfo(null);
    }

    /**
     * The frequency cap of 1 under inter is what the fullscreen test counts on. For example,
     * rules(rule("Banner320x53", "INLOCO", "app:unit")) gives {"rules": [{"size": "Banner320x53",
     * "network": "INLOCO", "adId": "app:unit"}], "frequencyCaps": {"inter": 1}}.
     */
    private static String rules(String... rules) {
        return "{\"rules\": [" + String.join(",", rules) + "], \"frequencyCaps\": {\"inter\": 1}}";
    }

    /**
     * Values are pasted in without escaping, so none of them may contain a quote.
     */
    private static String rule(String size, String network, String adId) {
        return "{\"size\": \"" + size + "\", \"network\": \"" + network + "\", \"adId\": \"" + adId + "\"}";
    }

    private AATKitConfiguration configuration(String initialRules) {
        AATKitConfiguration config = new AATKitConfiguration(activity.getApplication());
        config.setDelegate(delegate);
        config.setInitialRules(initialRules);
        return config;
    }

    /**
     * Resuming and idling here means the rules callback is already in events when init returns.
     */
    private void init(AATKitConfiguration config) {
        AATKit.init(config);
        AATKit.onActivityResume(activity);
        idle();
    }

    /**
     * Returns the live events list rather than a copy, so a test can compare it right after
     * idling.
     */
    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /**
     * Null means nothing is shown in the placement view yet; otherwise the ad view is its first
     * child.
     */
    private static Object banner(int placementId) {
        ViewGroup view = AATKit.getPlacementView(placementId);
        return view.getChildCount() == 0 ? null : view.getChildAt(0);
    }

    @Test
    public void initReportsRulesFromInitTheCacheOrNoneAndRefusesAnotherBundleId() {
        // Caching the rules from this init lets the second init, which has no rules, still report
        // ObtainedAdRules true.
        AATKitConfiguration caching = configuration(rules(rule("Banner320x53", "INLOCO", "app:unit")));
        caching.setShouldCacheRules(true);
        init(caching);
        AATKit.destroy();
        init(configuration(null));
        assertTrue(AATKit.isInitialized());
        AATKit.destroy();
        // A bundleId other than the app's gives UnknownBundleId and then ObtainedAdRules false;
        // naming it as the alternative bundle id in the next init is accepted.
        init(configuration("{\"bundleId\": \"com.other.app\", \"rules\": []}"));
        AATKit.destroy();
        AATKitConfiguration alternative = configuration("{\"bundleId\": \"com.other.app\", \"rules\": []}");
        alternative.setAlternativeBundleId("com.other.app");
        init(alternative);

        assertEquals(Arrays.asList("ObtainedAdRules true", "ObtainedAdRules true", "UnknownBundleId",
                "ObtainedAdRules false", "ObtainedAdRules true"), events);
    }

    @Test
    public void noRulesAtAllMeansNoAdRules() {
        init(configuration(null));
        // This second init runs without a destroy in between and adds no event, so the list holds
        // one entry even though neither config has usable rules.
        init(configuration("{not json"));
        assertEquals(Collections.singletonList("ObtainedAdRules false"), events);
    }

    @Test
    public void bannerLoadsThroughTheFirstRuleThatLoadsAndAutoReloadsUntilStopped() {
        // The first three 320x53 rules are expected not to give an ad, so the banner ends up
        // served by the InLoco rule with app:unit. The EMPTY rule gives ShowingEmpty, and the
        // INNERACTIVE rule for the wide size gives NoAd.
        init(configuration(rules(rule("Banner320x53", "INLOCO", "no-separator"), rule("Banner320x53", "INLOCO", "app:"),
                rule("Banner320x53", "VUNGLE", "app:placement"), rule("Banner320x53", "INLOCO", "app:unit"),
                rule("Banner300x250", "EMPTY", ""), rule("Banner768x90", "INNERACTIVE", "spot"))));
        int banner = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
        int empty = AATKit.createPlacement("empty", PlacementSize.Banner300x250);
        int wide = AATKit.createPlacement("wide", PlacementSize.Banner768x90);
        events.clear();

        assertTrue(AATKit.reloadPlacement(banner));
        assertFalse("a load is under way", AATKit.reloadPlacement(banner));
        assertTrue(AATKit.reloadPlacement(empty));
        assertTrue(AATKit.reloadPlacement(wide));
        // Callbacks come in this order, not in the order the reloads were requested.
        List<String> loaded = Arrays.asList("ShowingEmpty " + empty, "NoAd " + wide, "HaveAd " + banner);
        assertEquals(loaded, idle());
        assertTrue(banner(banner) instanceof AdView);
        assertNull(banner(empty));

        // Over the first 10 seconds two more HaveAd events for the banner arrive, and the 30
        // seconds after stopping add none, so the log ends with five entries.
        AATKit.startPlacementAutoReload(banner, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AATKit.stopPlacementAutoReload(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList(loaded.get(0), loaded.get(1), loaded.get(2), loaded.get(2), loaded.get(2)), events);
    }

    @Test
    public void fullscreenAndRewardedShowOnceAndRespectTheCap() {
        init(configuration(rules(rule("Fullscreen", "INLOCO", "RewardedVideoapp:reward"), rule("Fullscreen", "INLOCO", "app:inter"))));
        int inter = AATKit.createPlacement("inter", PlacementSize.Fullscreen);
        int reward = AATKit.createRewardedVideoPlacement("reward");
        events.clear();

        // Showing fails while nothing has been loaded.
        assertFalse(AATKit.showPlacement(inter));
        AATKit.reloadPlacement(inter);
        AATKit.reloadPlacement(reward);
        idle();
        assertFalse("loaded ads are kept", AATKit.reloadPlacement(inter));
        // A forced reload replaces the ad that is kept and reports HaveAd again.
        assertTrue(AATKit.reloadPlacement(inter, true));
        idle();
        assertTrue(AATKit.showPlacement(inter));
        assertTrue(AATKit.showPlacement(reward));
        // Showing uses up the loaded ad.
        assertFalse(AATKit.hasAdForPlacement(inter));
        idle();
        // Resumed as it would be after the fullscreen ads close; the expected log ends with
        // ResumeAfterAd for both placements.
        AATKit.onActivityResume(activity);

        assertEquals(Arrays.asList("HaveAd " + inter, "HaveAd " + reward, "HaveAd " + inter, "PauseForAd " + inter,
                "PauseForAd " + reward, "Incentive " + reward, "ResumeAfterAd " + inter, "ResumeAfterAd " + reward), events);
        // The inter cap of 1 from rules is reached after one show and then blocks even a forced
        // reload; the rewarded placement stays under no cap.
        assertTrue(AATKit.isFrequencyCapReachedForPlacement(inter));
        assertFalse(AATKit.isFrequencyCapReachedForPlacement(reward));
        assertFalse(AATKit.reloadPlacement(inter, true));
    }

    @Test
    public void multiSizeBannersComeInNewLayoutsAndNativeAdsLoadThroughInLoco() {
        init(configuration(rules(rule("MultiSizeBanner", "INLOCO", "app:multi"), rule("Native", "INLOCO", "app:story"))));
        int multi = AATKit.createPlacement("multi", PlacementSize.MultiSizeBanner);
        int nativeAd = AATKit.createPlacement("native", PlacementSize.Native);
        events.clear();

        AATKit.reloadPlacement(multi);
        AATKit.reloadPlacement(nativeAd);
        // A multi-size banner reports HaveAdWithBannerView and is not put in a placement view, so
        // getPlacementView gives null and the InLoco view sits in the delivered layout.
        assertEquals(Arrays.asList("HaveAdWithBannerView " + multi, "HaveAd " + nativeAd), idle());
        assertNull(AATKit.getPlacementView(multi));
        assertTrue(multiSizeLayout.getChildAt(0) instanceof AdView);
        assertTrue(AATKit.hasAdForPlacement(nativeAd));

        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(multiSizeLayout);
        // The layout is attached to the content view first, so destroy has to remove it from a
        // real parent and also destroys the InLoco banner inside it.
        multiSizeLayout.destroy();
        assertNull(multiSizeLayout.getParent());
        assertTrue(sdkLog("InLoco").contains("banner destroy"));
    }

    @Test
    public void disabledNetworksAreSkippedAndKeywordsReachOnlyTargetingNetworks() {
        init(configuration(rules(rule("Banner320x53", "INNERACTIVE", "spot"), rule("Banner320x53", "INLOCO", "app:unit"))));
        int banner = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
        AATKit.setTargetingInfo(Collections.singletonMap("sport", Collections.singletonList("golf")));

        // With INNERACTIVE switched off, its rule comes first but is skipped, and the InLoco rule
        // serves the banner.
        AATKit.setNetworkEnabled(AdNetwork.INNERACTIVE, false);
        assertFalse(AATKit.isNetworkEnabled(AdNetwork.INNERACTIVE));
        AATKit.reloadPlacement(banner);
        idle();
        assertTrue(banner(banner) instanceof AdView);

        AATKit.setNetworkEnabled(AdNetwork.INNERACTIVE, true);
        // The gravity ends up in the FrameLayout params of the ad view that is loaded next.
        AATKit.setPlacementContentGravity(banner, Gravity.TOP);
        AATKit.reloadPlacement(banner);
        idle();
        assertTrue(banner(banner) instanceof InneractiveAdView);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) ((InneractiveAdView) banner(banner)).getLayoutParams()).gravity);
        // Keywords go only to networks added for keyword targeting, so the load before this sent
        // none. This reload is requested before the placement keywords are set and still sends the
        // global golf. The next reload sends the placement's own keywords in place of the global
        // ones.
        AATKit.addAdNetworkForKeywordTargeting(AdNetwork.INNERACTIVE);
        AATKit.reloadPlacement(banner);
        Map<String, List<String>> placementKeywords = Collections.singletonMap("food", Arrays.asList("fish", "rice"));
        AATKit.setTargetingInfo(banner, placementKeywords);
        idle();
        AATKit.reloadPlacement(banner);

        List<String> keywords = new ArrayList<>();
        for (String call : sdkLog("Inneractive")) {
            if (call.startsWith("keywords")) {
                keywords.add(call);
            }
        }
        assertEquals(Arrays.asList("keywords golf", "keywords fish,rice"), keywords);
    }

    @Test
    public void consentFromInitAndReconfigureReachesTheAdapters() {
        AATKitConfiguration config = configuration(rules(rule("Banner320x53", "INNERACTIVE", "spot")));
        // Consent withheld at init makes the first Inneractive load give NoAd. Once reconfigure
        // sets OBTAINED, the second load gives HaveAd, and both results come in request order.
        config.setSimpleConsent(AATKit.Consent.WITHHELD);
        init(config);
        int banner = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
        AATKit.reloadPlacement(banner);
        AATKitRuntimeConfiguration obtained = new AATKitRuntimeConfiguration();
        obtained.setSimpleConsent(AATKit.Consent.OBTAINED);
        AATKit.reconfigure(obtained);
        AATKit.reloadPlacement(banner);
        assertEquals(Arrays.asList("ObtainedAdRules true", "NoAd " + banner, "HaveAd " + banner), idle());

        final List<ManagedConsent> asked = new ArrayList<>();
        AATKitRuntimeConfiguration managed = new AATKitRuntimeConfiguration();
        // A ManagedConsent passed through reconfigure asks its delegate for a user interface
        // exactly once here.
        managed.setDetailedConsent(new ManagedConsent(new ManagedConsent.ManagedConsentDelegate() {
            @Override
            public void managedConsentNeedsUserInterface(ManagedConsent managedConsent) {
                asked.add(managedConsent);
            }
        }));
        AATKit.reconfigure(managed);
        assertEquals(1, asked.size());
    }

    @Test
    public void debugInfoDescribesTheStateAShakeShowsItAndDestroyUnloadsEverything() {
        // Plugin name and version given here appear in the Plugin line of the debug info.
        PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Unity, "9.9");
        init(configuration(rules(rule("Banner320x53", "INLOCO", "app:unit"))));
        int banner = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
        AATKit.setNetworkEnabled(AdNetwork.VUNGLE, false);
        AATKit.reloadPlacement(banner);
        idle();

        String info = AATKit.getDebugInfo();
        // Debug info holds these lines for rule source and count, consent, switched-off networks
        // and each placement's size, state and impressions.
        for (String expected : new String[] {"Plugin: Unity plugin 9.9", "Rules: initial rules (1)", "simple consent: UNKNOWN",
                "Disabled networks: [VUNGLE]", "Placement banner (" + banner + "): Banner320x53, loaded, impressions: 1"}) {
            assertTrue(info, info.contains(expected));
        }

        // A fake accelerometer has to exist before enableDebugScreen registers its listener. A
        // reading of 40 on the x axis then counts as a shake, and the dialog shows the same
        // placement text.
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        AATKit.enableDebugScreen();
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {40f, 0f, 9.8f}).build());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Placement banner"));

        // Destroy also unregisters the shake listener and destroys the loaded InLoco banner, which
        // is the last call in its log.
        AATKit.destroy();
        assertFalse(AATKit.isInitialized());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertEquals("banner destroy", sdkLog("InLoco").get(sdkLog("InLoco").size() - 1));
        init(configuration(null));
        // Placement ids keep rising after destroy and a new init, so an id from before can't point
        // to a new placement.
        assertTrue("ids are not reused", AATKit.createPlacement("banner", PlacementSize.Banner320x53) > banner);
    }
}
