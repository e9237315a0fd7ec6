/*
 * Loads an InLocoNativeAd and checks the five text and image assets it fills from the response. It
 * then attaches the ad to a layout and checks that one impression is reported, and only while the
 * layout is visible, followed by a click. Unload must clear both readiness and the assets.
 */
package com.taltator.addapptr.ad.nativeads;

import static com.taltator.addapptr.ad.RecordingListener.sdkLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.taltator.addapptr.ad.RecordingListener;
import com.taltator.addapptr.module.TargetingInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InLocoNativeAdTest {

    @Test
    public void responseFillsTheAssetsAndTheShownLayoutReportsOneImpressionAndClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        InLocoNativeAd nativeAd = new InLocoNativeAd();
        RecordingListener listener = RecordingListener.on(nativeAd);

        assertTrue(nativeAd.load(activity, "app:story", null, new TargetingInformation(null)));
        // The response only arrives when the looper runs, so the ad isn't ready yet.
        assertFalse(nativeAd.isReady());
        listener.answered();
        assertTrue(nativeAd.isReady());
        assertEquals(Arrays.asList("Title of story", "Description of story", "Open story",
                "https://ads.inloco.invalid/story/icon.png", "https://ads.inloco.invalid/story/main.png"),
                Arrays.asList(nativeAd.getAsset("headline"), nativeAd.getAsset("description"), nativeAd.getAsset("cta"),
                        nativeAd.getAsset("icon"), nativeAd.getAsset("main")));

        // With the layout hidden, idling a full second must not produce an impression.
        layout.setVisibility(View.GONE);
        nativeAd.attachToLayout(layout, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("loaded"), listener.events);
        // Once the layout is visible, another second of idling yields "shown".
        layout.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A click on the attached layout is reported as "clicked" and logged with the ad unit.
        layout.performClick();

        assertEquals(Arrays.asList("loaded", "shown", "clicked"), listener.answered());
        // The last three entries are the request, a single impression and one click, the last two
        // tied to unit "story" from the adId.
        assertEquals(Arrays.asList("native requestAd", "native impression story", "native click story"),
                sdkLog("InLoco").subList(sdkLog("InLoco").size() - 3, sdkLog("InLoco").size()));
        nativeAd.unload();
        assertFalse(nativeAd.isReady());
        // Assets come back null after unload.
        assertNull(nativeAd.getAsset("headline"));
    }
}
