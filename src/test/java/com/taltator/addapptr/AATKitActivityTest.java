/*
 * Drives the shared AATKitActivity bridge end to end under Robolectric. Each test starts a
 * UnityPlayerActivity, calls the bridge's aatkit methods with JSON configurations, and checks
 * three things: messages sent to Unity, views placed in the activity's content layout, and calls
 * recorded per network by sdkLog. Messages to Unity are read back from standard output, which
 * setUp redirects into a buffer and events() drains after idling the main looper. Because the
 * bridge is one instance for all tests, tearDown destroys it and restores the network switch and
 * keyword-targeting list that tests change.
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
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.unity3d.player.UnityPlayerActivity;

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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AATKitActivityTest {

    /**
     * The integer code the bridge's int-based network methods take for AdNetwork.INNERACTIVE.
     */
    private static final int INNERACTIVE = 19;
    /**
     * The same instance for every test, so state left by one test would leak into the next unless
     * tearDown destroys it.
     */
    private final AATKitActivity bridge = AATKitActivity.instance();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream standardOut;
    private Activity unity;
    private ViewGroup content;

    @Before
    public void setUp() {
        standardOut = System.out;
        // Autoflush makes each printed UnitySendMessage line reach the buffer as soon as it is
        // written.
        System.setOut(new PrintStream(printed, true));
        // setup() runs the activity through its start lifecycle, so its content layout exists
        // before any banner is attached.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        content = unity.findViewById(android.R.id.content);
        ShadowLog.clear();
        FakeServer.reset();
    }

    @After
    public void tearDown() {
        // Destroys before restoring the network state, and puts standard output back last so later
        // tests print normally.
        bridge.aatkitOnDestroy();
        AATKit.setNetworkEnabled(AdNetwork.INNERACTIVE, true);
        AATKit.removeAdNetworkForKeywordTargeting(AdNetwork.INNERACTIVE);
        System.setOut(standardOut);
    }

    /**
     * Takes rules as flat triples of size, network and ad id; an argument count that is not a
     * multiple of three throws ArrayIndexOutOfBoundsException. The result is a JSON key whose
     * value is itself escaped JSON, always including an interstitial frequency cap of 1. Example:
     * rulesKey("Fullscreen", "INLOCO", "app:inter") yields "InitialRules": "{\"frequencyCaps\":
     * {\"inter\": 1}, \"rules\": [{\"size\": \"Fullscreen\", \"network\": \"INLOCO\", \"adId\":
     * \"app:inter\"}]}".
     */
    private static String rulesKey(String... rules) {
        StringBuilder json = new StringBuilder("\"InitialRules\": \"{\\\"frequencyCaps\\\": {\\\"inter\\\": 1}, \\\"rules\\\": [");
        for (int i = 0; i < rules.length; i += 3) {
            json.append(i == 0 ? "" : ",").append(String.format("{\\\"size\\\": \\\"%s\\\", \\\"network\\\": \\\"%s\\\", \\\"adId\\\": \\\"%s\\\"}",
                    rules[i], rules[i + 1], rules[i + 2]));
        }
        return json.append("]}\"").toString();
    }

    private void init(String json) {
        bridge.aatkitInit("Game", json);
        // Drains the init messages so each test's first events() call sees only its own actions.
        events();
    }

    /**
     * Lets the networks answer and returns what reached the Unity object since the last call.
     */
    private List<String> events() {
        // Posted network answers and callbacks run only when the looper idles, so this must come
        // before reading the buffer.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) {
                events.add(line.substring("UnitySendMessage ".length()));
            }
        }
        // Resetting makes each call return only messages sent since the previous one.
        printed.reset();
        return events;
    }

    @Test
    public void callsBeforeInitAreRefused() {
        assertFalse(bridge.aatkitReloadPlacement("banner"));
        assertNull(bridge.aatkitCreatePlacement("banner", 0));
        // The refusal is logged under AATKitUnity rather than sent to Unity.
        assertEquals("Fatal error! aatkit is not initialized!", ShadowLog.getLogsForTag("AATKitUnity").get(0).msg);
    }

    @Test
    public void initInEveryFormReachesTheEngineAndASecondInitOnlyRenames() {
        bridge.aatkitInit("Game", "{" + rulesKey() + ", \"TestModeAccountId\": 42, \"UseGeoLocation\": true, "
                + "\"AlternativeBundleId\": \"com.example.game\", \"ShouldReportUsingAlternativeBundleId\": true}");
        // A configuration with rules reports ObtainedAdRules(true). The plain init below, with no
        // configuration, reports false.
        assertEquals(Collections.singletonList("Game.ObtainedAdRules(true)"), events());
        String info = bridge.aatkitGetDebugInfo();
        assertTrue(info, info.contains("alternative: com.example.game, reporting with alternative: true")
                && info.contains("Test mode account: 42") && info.contains("Geo-location: true"));
        // The second init sends later messages to the new object name only. The rules still come
        // from the first init and are empty, so the banner gets OnNoAd.
        bridge.aatkitInit("Renamed", "{}");
        bridge.aatkitCreatePlacement("banner", 0);
        bridge.aatkitReloadPlacement("banner");
        assertEquals(Collections.singletonList("Renamed.OnNoAd(banner)"), events());

        bridge.aatkitOnDestroy();
        bridge.aatkitInit("Plain");
        assertEquals(Collections.singletonList("Plain.ObtainedAdRules(false)"), events());
        bridge.aatkitOnDestroy();
        bridge.aatkitInitWithRulesCaching("Caching", true, "{\"rules\": []}");
        assertEquals(Collections.singletonList("Caching.ObtainedAdRules(true)"), events());
        bridge.aatkitOnDestroy();
        bridge.aatkitInitWithTestMode("Testing", 7);
        assertEquals(Collections.singletonList("Testing.ObtainedAdRules(true)"), events());
        assertTrue(bridge.aatkitGetDebugInfo().contains("Test mode account: 7"));
    }

    @Test
    public void createPlacementGivesTheSuggestedSizeAndAttachesBanners() {
        init("{}");
        List<String> sizes = new ArrayList<>();
        // Expected mapping from the assertion: 0, 1 and 2 give the three banner sizes, 3 gives the
        // full screen size, 5, 6 and 7 give 0x0, and 10 gives 320x53 again.
        for (int code : new int[] {0, 1, 2, 3, 5, 6, 7, 10}) {
            sizes.add(bridge.aatkitCreatePlacement("placement" + code, code));
        }
        View screen = unity.getWindow().getDecorView();
        String fullscreen = screen.getResources().getDisplayMetrics().widthPixels + "x" + screen.getResources().getDisplayMetrics().heightPixels;
        assertEquals(Arrays.asList("320x53", "768x90", "300x250", fullscreen, "0x0", "0x0", "0x0", "320x53"), sizes);
        // The content layout holds one child before any placement. Adding the four banner
        // placements (codes 0, 1, 2 and 10) makes five.
        assertEquals(5, content.getChildCount());
    }

    @Test
    public void reloadsAndAutoReloadsFollowPauseAndResume() {
        // One rule serves the 320x53 banner and the 768x90 size maps to the EMPTY network. The
        // 300x250 placement has no rule, so it gets no ad.
        init("{" + rulesKey("Banner320x53", "INLOCO", "app:unit", "Banner768x90", "EMPTY", "") + "}");
        bridge.aatkitCreatePlacement("banner", 0);
        bridge.aatkitCreatePlacement("empty", 1);
        bridge.aatkitCreatePlacement("none", 2);
        assertFalse(bridge.aatkitHasAdForPlacement("banner"));
        assertTrue(bridge.aatkitReloadPlacement("banner"));
        assertTrue(bridge.aatkitReloadPlacementForced("empty", true));
        bridge.aatkitReloadPlacement("none");
        // The banner was reloaded first but its answer arrives last; the empty and no-ad outcomes
        // are sent before it.
        assertEquals(Arrays.asList("Game.OnShowingEmpty(empty)", "Game.OnNoAd(none)", "Game.OnHaveAd(banner)"), events());
        assertTrue(bridge.aatkitHasAdForPlacement("banner"));

        bridge.aatkitStartPlacementAutoReloadWithSeconds("none", 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        bridge.aatkitStopPlacementAutoReload("none");
        bridge.aatkitStartPlacementAutoReload("banner");
        // Ten seconds of auto reload produce two OnNoAd(none), one when it starts and one after
        // the interval. Starting auto reload for the banner loads it at once.
        assertEquals(Arrays.asList("Game.OnNoAd(none)", "Game.OnNoAd(none)", "Game.OnHaveAd(banner)"), events());
        bridge.aatkitOnPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // While paused, a minute passes with no auto reload firing.
        assertTrue(events().isEmpty());
        bridge.aatkitOnResume();
        // Resume restarts the banner's auto reload, which loads at once.
        assertEquals(Collections.singletonList("Game.OnHaveAd(banner)"), events());
        bridge.aatkitStopPlacementAutoReload("banner");
        bridge.aatkitOnPause();
        bridge.aatkitOnResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A stopped auto reload stays off across pause and resume.
        assertTrue(events().isEmpty());
    }

    @Test
    public void showPlacementPausesForFullscreenAndRewardedAds() {
        // The reward rule's ad id carries the RewardedVideo prefix. Both placements use the
        // fullscreen size.
        init("{" + rulesKey("Fullscreen", "INLOCO", "app:inter", "Fullscreen", "INLOCO", "RewardedVideoapp:reward") + "}");
        bridge.aatkitCreatePlacement("inter", 3);
        bridge.aatkitCreatePlacement("reward", 7);
        bridge.aatkitReloadPlacement("inter");
        bridge.aatkitReloadPlacement("reward");
        events();
        assertTrue(bridge.aatkitShowPlacement("inter"));
        assertFalse(bridge.aatkitIsFrequencyCapReachedForPlacement("inter"));
        assertEquals(Collections.singletonList("Game.OnPauseForAd(inter)"), events());
        // The cap of 1 from rulesKey is reached only after the first show.
        assertTrue(bridge.aatkitIsFrequencyCapReachedForPlacement("inter"));
        bridge.aatkitOnResume();
        assertTrue(bridge.aatkitShowPlacement("reward"));
        // Lets the rewarded ad grant its incentive before resume, so OnUserEarnedIncentive comes
        // before OnResumeAfterAd.
        shadowOf(Looper.getMainLooper()).idle();
        bridge.aatkitOnResume();
        assertEquals(Arrays.asList("Game.OnResumeAfterAd(inter)", "Game.OnPauseForAd(reward)",
                "Game.OnUserEarnedIncentive(reward)", "Game.OnResumeAfterAd(reward)"), events());
    }

    @Test
    public void bannersAndMultiSizeBannersArePlacedAsAsked() {
        init("{" + rulesKey("Banner320x53", "INLOCO", "app:unit", "MultiSizeBanner", "INLOCO", "app:multi") + "}");
        bridge.aatkitCreatePlacement("banner", 0);
        // Index 0 is the layout's existing child, so the new banner is at index 1.
        View banner = content.getChildAt(1);
        bridge.aatkitRemovePlacementFromView("banner");
        assertEquals(1, content.getChildCount());
        bridge.aatkitAddPlacementToView("banner");
        bridge.aatkitSetPlacementAlignmentWithOffset("banner", 5, -20, -30);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Alignment 5 is expected to give bottom-right. The negative offsets -20 and -30 show up
        // as positive right and bottom margins.
        assertEquals(Arrays.asList(Gravity.BOTTOM | Gravity.RIGHT, 20, 30), Arrays.asList(params.gravity, params.rightMargin, params.bottomMargin));
        bridge.aatkitSetPlacementAlignment("banner", 1);
        assertEquals(Gravity.TOP | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        bridge.aatkitSetPlacementPosition("banner", 15, 25);
        assertEquals(15, ((FrameLayout.LayoutParams) banner.getLayoutParams()).leftMargin);
        // This call sets the gravity of the ad view inside the banner layout, so it is checked on
        // the banner's child after a reload.
        bridge.aatkitSetPlacementContentGravity("banner", 1);
        bridge.aatkitReloadPlacement("banner");
        events();
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) ((ViewGroup) banner).getChildAt(0).getLayoutParams()).gravity);

        bridge.aatkitCreatePlacement("multi", 6);
        bridge.aatkitSetMultiSizePosition("multi", 7, 9);
        bridge.aatkitReloadPlacement("multi");
        // Multi-size placements report through their own callback and live in a
        // BannerPlacementLayout at index 2.
        assertEquals(Collections.singletonList("Game.OnHaveAdOnMultiSizeBanner(multi)"), events());
        View multi = content.getChildAt(2);
        assertTrue(multi instanceof BannerPlacementLayout);
        assertEquals(9, ((FrameLayout.LayoutParams) multi.getLayoutParams()).topMargin);
        bridge.aatkitSetMultiSizeAlignmentWithOffset("multi", 3, 4, 0);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) multi.getLayoutParams()).gravity);
        bridge.aatkitSetMultiSizeAlignment("multi", 0);
        bridge.aatkitReloadPlacement("multi");
        events();
        // After the alignment change and reload, the old multi-size layout is detached and a new
        // one at index 2 carries top-left gravity.
        assertNull(multi.getParent());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) content.getChildAt(2).getLayoutParams()).gravity);
    }

    @Test
    public void networksAndTargetingReachTheEngine() {
        init("{" + rulesKey("Banner320x53", "INNERACTIVE", "spot") + "}");
        bridge.aatkitCreatePlacement("banner", 0);
        // The first reload runs while the network is disabled, so it must record no keyword call.
        bridge.aatkitSetNetworkEnabled(INNERACTIVE, false);
        assertFalse(bridge.aatkitIsNetworkEnabled(INNERACTIVE));
        bridge.aatkitReloadPlacement("banner");
        bridge.aatkitSetNetworkEnabled(INNERACTIVE, true);
        HashMap<String, List<String>> global = new HashMap<>(Collections.singletonMap("a", Collections.singletonList("global")));
        bridge.aatkitSetTargetingInfo(global);
        bridge.aatkitAddAdNetworkForKeywordTargeting(INNERACTIVE);
        bridge.aatkitReloadPlacement("banner");
        // Placement-specific targeting replaces the global keywords for this placement on the next
        // reload.
        bridge.aatkitSetTargetingInfo("banner", new HashMap<>(Collections.singletonMap("b", Collections.singletonList("own"))));
        events();
        bridge.aatkitReloadPlacement("banner");
        events();
        bridge.aatkitRemoveAdNetworkForKeywordTargeting(INNERACTIVE);
        // After removal from keyword targeting, this reload records no keywords, which leaves
        // exactly two keyword calls.
        bridge.aatkitReloadPlacement("banner");
        events();

        List<String> keywords = new ArrayList<>();
        for (String call : sdkLog("Inneractive")) {
            if (call.startsWith("keywords")) {
                keywords.add(call);
            }
        }
        assertEquals(Arrays.asList("keywords global", "keywords own"), keywords);
        // The frequency cap from rulesKey covers interstitials only, so the banner is never
        // capped.
        assertFalse(bridge.aatkitIsFrequencyCapReachedForPlacement("banner"));
    }

    @Test
    public void managedConsentAsksOnceShowsTheDialogAndReportsCompletion() throws Exception {
        // Managed consent asks for the user interface before the rules are reported.
        bridge.aatkitInit("Game", "{" + rulesKey("Banner320x53", "INNERACTIVE", "spot") + ", \"DetailedConsent\": 2, \"ManagedConsentLanguages\": [6]}");
        assertEquals(Arrays.asList("Game.OnManagedConsentNeedsUserInterface()", "Game.ObtainedAdRules(true)"), events());
        assertTrue(bridge.aatkitShowConsentDialogIfNeeded());
        // The dialog is shown only once; the second call finds nothing needed.
        assertFalse(bridge.aatkitShowConsentDialogIfNeeded());
        Intent dialog = shadowOf(unity).getNextStartedActivity();
        assertEquals("en", dialog.getStringExtra("language"));
        final Activity consent = Robolectric.buildActivity(ConsentActivity.class, dialog).setup().get();
        // Waits on the main thread until the consent list has an adapter, which only happens after
        // the vendor data has loaded.
        FakeServer.awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) consent.findViewById(R.id.consentListView)).getAdapter() != null;
            }
        });
        consent.findViewById(R.id.saveButton).performClick();
        assertEquals(Collections.singletonList("Game.OnManagedConsentCompletion()"), events());
        // Unlike the IfNeeded variant, this call always starts the consent activity, even after
        // consent has been completed.
        bridge.aatkitShowConsentDialog();
        assertEquals(ConsentActivity.class.getName(), shadowOf(unity).getNextStartedActivity().getComponent().getClassName());

        bridge.aatkitReconfigureUsingConfiguration("{\"SimpleConsent\": 2");
        bridge.aatkitReconfigureUsingConfiguration("{\"SimpleConsent\": 2, \"ConsentRequired\": true}");
        bridge.aatkitCreatePlacement("banner", 0);
        bridge.aatkitReloadPlacement("banner");
        // With simple consent required, the banner reload gets OnNoAd although a rule exists for
        // it.
        assertEquals(Collections.singletonList("Game.OnNoAd(banner)"), events());
    }

    @Test
    public void debugInfoVersionShakeAndDestroy() {
        init("{" + rulesKey() + "}");
        bridge.aatkitCreatePlacement("banner", 0);
        assertTrue(bridge.aatkitGetDebugInfo().contains("Plugin: Unity plugin 2.16.1"));
        // The bridge reports its own version followed by the engine version.
        assertEquals("2.16.1 (internal " + AATKit.getVersion() + ")", bridge.aatkitGetVersion());
        bridge.aatkitSetDebugEnabled();

        SensorManager sensors = (SensorManager) unity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        bridge.aatkitSetDebugShakeEnabled(true);
        // An acceleration of 40 on one axis counts as a shake and opens the debug dialog.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 40f, 0f}).build());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        bridge.aatkitSetDebugShakeEnabled(false);
        // Disabling shake unregisters the accelerometer listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        bridge.aatkitOnDestroy();
        assertFalse(AATKit.isInitialized());
        // After destroy the engine reports not initialized, and reloads are refused as they are
        // before init.
        assertFalse(bridge.aatkitReloadPlacement("banner"));
    }
}
