/*
 * Polls an attached view on the main looper every 100 ms. The check records when the view first
 * became visible enough and resets that mark on any failing check, so the required time must be
 * one continuous stretch. When the stretch reaches the minimum, it clears the view, which ends
 * polling, and calls the listener once. attachToView restarts tracking and destroy stops it. The
 * check shares trackedView and visibleSince with them without synchronization.
 */
package com.taltator.addapptr.module;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * Watches a native ad's view and reports one impression once the view has been on screen with the
 * given visible share for the given time.
 */
public class NativeAdViewImpressionTracker {

    private static final long CHECK_INTERVAL_MS = 100;

    public interface NativeAdViewImpressionListener {
        void onImpressionDetected();
    }

    private final int minimumVisiblePercent;
    private final int minimumVisibleTimeMs;
    private final NativeAdViewImpressionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View trackedView;
    /**
     * -1 means no current visible stretch. Any other value is the uptime in milliseconds at which
     * the stretch began.
     */
    private long visibleSince = -1;

    private final Runnable visibilityCheck = new Runnable() {
        @Override
        public void run() {
            if (trackedView == null) {
                return;
            }
            if (!isVisibleEnough(trackedView)) {
                visibleSince = -1;
            } else if (visibleSince < 0) {
                visibleSince = SystemClock.uptimeMillis();
            }
            // Example: with a 1000 ms minimum and visibility from uptime 5000, a check at 5900
            // reposts and one at 6000 fires. With a minimum of 0, the first visible check fires.
            if (visibleSince >= 0 && SystemClock.uptimeMillis() - visibleSince >= minimumVisibleTimeMs) {
                // Cleared before the callback, so a check posted later returns early and the
                // impression is reported only once per attach.
                trackedView = null;
                listener.onImpressionDetected();
            } else {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public NativeAdViewImpressionTracker(int minimumVisiblePercent, int minimumVisibleTimeMs, NativeAdViewImpressionListener listener) {
        this.minimumVisiblePercent = minimumVisiblePercent;
        this.minimumVisibleTimeMs = minimumVisibleTimeMs;
        this.listener = listener;
    }

    public void attachToView(View view) {
        // Drops any pending check, so moving to a new view never leaves two polling loops running.
        handler.removeCallbacks(visibilityCheck);
        trackedView = view;
        visibleSince = -1;
        handler.post(visibilityCheck);
    }

    public void destroy() {
        handler.removeCallbacks(visibilityCheck);
        trackedView = null;
    }

    private boolean isVisibleEnough(View view) {
        if (!view.isShown()) {
            return false;
        }
        // A zero or negative percentage needs only isShown, so views with no size still count.
        if (minimumVisiblePercent <= 0) {
            return true;
        }
        Rect visibleRect = new Rect();
        // The products use long so that width × height × 100 cannot overflow int. Example: a
        // 200x100 view at 50 percent needs at least 10000 visible pixels, and a 100x100 visible
        // rect just passes.
        long area = (long) view.getWidth() * view.getHeight();
        return area > 0 && view.getGlobalVisibleRect(visibleRect)
                && (long) visibleRect.width() * visibleRect.height() * 100 >= area * minimumVisiblePercent;
    }
}
