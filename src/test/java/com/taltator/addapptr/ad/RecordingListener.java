package com.taltator.addapptr.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands where the engine will: records what an adapter reports.
 */
public class RecordingListener implements Ad.Listener {

    public final List<String> events = new ArrayList<>();

    public static RecordingListener on(Ad ad) {
        RecordingListener listener = new RecordingListener();
        ad.setListener(listener);
        return listener;
    }

    /**
     * Lets the network stand-ins answer, then returns the events so far.
     */
    public List<String> answered() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /**
     * The calls a network stand-in logged under its tag.
     */
    public static List<String> sdkLog(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        events.add("loaded");
    }

    @Override
    public void onAdFailedToLoad(Ad ad, String message) {
        events.add("failed: " + message);
    }

    @Override
    public void onAdClicked(Ad ad) {
        events.add("clicked");
    }

    @Override
    public void onAdShown(Ad ad) {
        events.add("shown");
    }

    @Override
    public void onUserEarnedIncentive(Ad ad) {
        events.add("incentive");
    }
}
