/*
 * Drives the banner adapters through load, click, pause, resume and unload on the Robolectric main
 * looper, and checks two records: the events a RecordingListener collects and the calls each
 * network logs under its tag. setUp gives each test a fresh activity, unknown consent and an empty
 * log. load answers at once, but successes and network-side failures only arrive when answered()
 * idles the looper. Refusals made before any network call are already in events without idling.
 */
package com.taltator.addapptr.ad.banners;

import static com.taltator.addapptr.ad.RecordingListener.sdkLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.RecordingListener;
import com.taltator.addapptr.module.TargetingInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BannersTest {

    /**
     * Failure text expected when the requested size doesn't fit the screen: the default screen
     * refuses 768x90, and the 800dp-wide screen refuses 320x53.
     */
    private static final String SIZE_MESSAGE = "failed: Banner placement size does not match banner size that would be returned by Inneractive SDK.";
    private Activity activity;
    /**
     * Null keywords, passed wherever targeting isn't what the test checks.
     */
    private final TargetingInformation noKeywords = new TargetingInformation(null);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the first flag true, withheld consent blocks Inneractive loads, as the consent test
        // below shows; each test starts from unknown consent.
        ConsentHelper.configure(activity, true, AATKit.Consent.UNKNOWN, null);
        // Clearing the log keeps sdkLog from seeing calls made by earlier tests.
        ShadowLog.clear();
    }

    @Test
    public void inLocoBannerLoadsTheRequestedTypeAndReportsItsClick() {
        InLocoBanner banner = new InLocoBanner();
        RecordingListener listener = RecordingListener.on(banner);

        assertTrue(banner.load(activity, "app:rect", BannerSize.Banner300x250, noKeywords));
        // The same banner object is loaded a second time with another size, and each load reports
        // on its own.
        assertTrue(banner.load(activity, "app:small", BannerSize.Banner768x90, noKeywords));
        // answered() idles the looper, which delivers both "loaded" events at once.
        assertEquals(Arrays.asList("loaded", "loaded"), listener.answered());
        banner.getBannerView().performClick();
        assertEquals(Arrays.asList("loaded", "loaded", "clicked"), listener.answered());
        banner.pause();
        banner.resume(activity);
        banner.unload();

        // Only the last five entries are compared, so whatever the adapter logs before its first
        // loadAd doesn't matter; 300x250 maps to MEDIUM_RECTANGLE and 768x90 to SMALL.
        List<String> calls = sdkLog("InLoco");
        assertEquals(Arrays.asList("banner loadAd DISPLAY_BANNER_MEDIUM_RECTANGLE", "banner loadAd DISPLAY_BANNER_SMALL",
                "banner pause", "banner resume", "banner destroy"), calls.subList(calls.size() - 5, calls.size()));
    }

    @Test
    public void inLocoBannerFailsOnAdIdsWithoutAnAdUnit() {
        InLocoBanner banner = new InLocoBanner();
        RecordingListener listener = RecordingListener.on(banner);

        // Without a colon the adId is refused before any network call, so the failure is already
        // in events without idling.
        assertFalse(banner.load(activity, "no-separator", BannerSize.Banner320x53, noKeywords));
        assertEquals(Collections.singletonList(
                "failed: InLoco adId must have the form <app id>:<ad unit id>, got: no-separator"), listener.events);

        // An empty ad unit after the colon passes the format check, so load returns true; the
        // failure comes from the network once idled, as the second event.
        assertTrue(banner.load(activity, "app:", BannerSize.Banner320x53, noKeywords));
        assertEquals("failed: AdError: Invalid ad unit id", listener.answered().get(1));
    }

    @Test
    public void inneractiveBannerLoadsWithKeywordsAndReleasesTheSharedManagerOnLastUnload() {
        // LinkedHashMap keeps insertion order, so the logged keywords read golf,tennis,fish: only
        // the values, flattened, without the keys.
        Map<String, List<String>> keywords = new LinkedHashMap<>();
        keywords.put("sport", Arrays.asList("golf", "tennis"));
        keywords.put("food", Collections.singletonList("fish"));
        InneractiveBanner first = new InneractiveBanner();
        InneractiveBanner second = new InneractiveBanner();
        RecordingListener listener = RecordingListener.on(first);
        // second needs a listener of its own, but only first's events are checked.
        RecordingListener.on(second);

        assertTrue(first.load(activity, "spot1", BannerSize.Banner320x53, new TargetingInformation(keywords)));
        assertTrue(second.load(activity, "spot2", BannerSize.Banner300x250, noKeywords));
        assertEquals(Collections.singletonList("loaded"), listener.answered());
        first.unload();
        // The repeated unload adds nothing to the log: there is one "destroy Banner" and no
        // "manager destroy", since second still uses the manager.
        first.unload();
        assertEquals(Arrays.asList("manager initialize", "keywords golf,tennis,fish", "loadAd Banner spot1",
                "manager initialize", "loadAd Rectangle spot2", "destroy Banner"), sdkLog("Inneractive"));

        second.unload();
        // Index 7 is two past the six entries asserted above; the manager is destroyed once its
        // last user unloads.
        assertEquals("manager destroy", sdkLog("Inneractive").get(7));
    }

    @Test
    public void inneractiveBannerRefusesSizesTheScreenCannotTakeAndWithheldConsent() {
        InneractiveBanner banner = new InneractiveBanner();
        RecordingListener listener = RecordingListener.on(banner);

        // On the default test screen 768x90 is refused with SIZE_MESSAGE.
        assertFalse(banner.load(activity, "spot", BannerSize.Banner768x90, noKeywords));
        ConsentHelper.configure(activity, true, AATKit.Consent.WITHHELD, null);
        assertFalse(banner.load(activity, "spot", BannerSize.Banner320x53, noKeywords));
        // With the first flag false, the same withheld consent no longer blocks the load.
        ConsentHelper.configure(activity, false, AATKit.Consent.WITHHELD, null);
        assertTrue(banner.load(activity, "spot", BannerSize.Banner320x53, noKeywords));
        banner.unload();

        assertEquals(Arrays.asList(SIZE_MESSAGE, "failed: GDPR consent witheld. Inneractive ads will not load."),
                listener.events);
        // The refused loads logged nothing, so the first entry comes from the one load that
        // succeeded.
        assertEquals("manager initialize", sdkLog("Inneractive").get(0));
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void inneractiveBannerOnAWideScreenTakesTheLeaderboardOnly() {
        InneractiveBanner banner = new InneractiveBanner();
        RecordingListener listener = RecordingListener.on(banner);

        assertFalse(banner.load(activity, "spot", BannerSize.Banner320x53, noKeywords));
        assertTrue(banner.load(activity, "spot", BannerSize.Banner768x90, noKeywords));
        banner.unload();

        assertEquals(Collections.singletonList(SIZE_MESSAGE), listener.events);
    }
}
