/*
 * Hands out one lazily created measurement manager. getInstance loads the implementation class by
 * name through reflection. If anything fails, it substitutes an anonymous implementation that
 * starts no sessions and returns HTML unchanged. Callers start a session for an ad view with a
 * list of verification script maps and can look it up again with getSession. Impressions, video
 * progress, volume and obstruction changes are then reported through the returned AdViewSession.
 * NativeVideoStateListener passes ExoPlayer instances to whoever listens for native video
 * preparation and completion.
 */
package com.smartadserver.android.library.util;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.HashMap;
import java.util.List;

/**
 * Provide a way to access the Omid SDK
 */
public abstract class SASOpenMeasurementManager {

    public static final String OM_SDK_JS_RESOURCE_URL_KEY = "javascriptResourceUrl";
    public static final String OM_SDK_VENDOR_KEY = "vendor";
    public static final String OM_SDK_VERIFICATIONS_KEY = "omSDKAdVerifications";
    public static final String OM_SDK_VERIFICATION_PARAMETERS_KEY = "verificationParameters";
    /**
     * Set by the first getInstance call, whether to the loaded class or to the fallback, and never
     * reassigned afterwards.
     */
    private static SASOpenMeasurementManager sharedInstance = null;

    public abstract AdViewSession startSession(View adView, List<HashMap<String, String>> verificationScriptsInfo);

    public abstract AdViewSession getSession(View adView);

    public abstract String injectJavascriptTag(String htmlContent);

    public abstract void initialize(Context context);

    /**
     * Returns the shared instance, falling back to a no-op implementation when the
     * implementation class is not available.
     */
    public static SASOpenMeasurementManager getInstance() {
        // The class is looked up by name so the SDK still works when it is absent at run time; the
        // catch below then supplies the fallback.
        if (sharedInstance == null) {
            try {
                Class cls = Class.forName("com.smartadserver.android.library.util.SASOpenMeasurementManagerImpl");
                sharedInstance = (SASOpenMeasurementManager) cls.newInstance();
            } catch (Exception e) {
                sharedInstance = new SASOpenMeasurementManager() {
                    @Override
                    public AdViewSession startSession(View adView, List<HashMap<String, String>> verificationScriptsInfo) {
                        // The fallback returns null sessions, so callers of startSession and
                        // getSession must handle null.
                        return null;
                    }

                    @Override
                    public AdViewSession getSession(View adView) {
                        return null;
                    }

                    @Override
                    public String injectJavascriptTag(String htmlContent) {
                        // Returns the input unchanged, so the fallback injects no tag.
                        return htmlContent;
                    }

                    @Override
                    public void initialize(Context context) {

                    }
                };
            }
        }
        return sharedInstance;
    }

    /**
     * Session for one ad view, obtained from startSession or getSession; its callbacks report
     * lifecycle and video playback events for that view.
     */
    public interface AdViewSession {
        void stopSession();

        void onImpression();

        void onVideoAdLoaded(float duration, boolean isAutoPlay);

        void onVideoStart(float videoDuration, float volume);

        void onVideoFirstQuartile();

        void onVideoMidPoint();

        void onVideoThirdQuartile();

        void onVideoComplete();

        void onVideoPaused();

        void onVideoResumed();

        void onVideoSkipped();

        void onVolumeChange(float volume);

        void onVideoFullScreen(boolean isFullScreen);

        void addFriendlyObstruction(View obstruction);

        void removeFriendlyObstruction(View obstruction);

    }

    /**
     * Receives the ExoPlayer instance that plays a native video when the video is prepared and
     * again when it completes.
     */
    public interface NativeVideoStateListener {
        void onVideoPrepared(@NonNull SimpleExoPlayer exoPlayer);

        void onVideoCompleted(@NonNull SimpleExoPlayer exoPlayer);
    }
}
