package com.taltator.addapptr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.taltator.addapptr.ad.Ad;
import com.taltator.addapptr.ad.BannerAd;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.ad.VASTAdData;
import com.taltator.addapptr.module.Logger;
import com.taltator.addapptr.module.SharedPreferencesHelper;
import com.taltator.addapptr.module.TargetingInformation;

import org.json.JSONException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The public interface of AATKit: init, placements, loading through the ad rules, showing, and
 * the settings around them. Every call is made on the main thread.
 */
public class AATKit {

    private static final String VERSION = "1.0.0";
    private static final String CACHED_RULES_KEY = "AATKit_CachedRules";
    private static final int DEFAULT_AUTO_RELOAD_SECONDS = 30;
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;

    /**
     * The user's answer to the GDPR consent question
     */
    public enum Consent {
        OBTAINED,
        WITHHELD,
        UNKNOWN
    }

    /**
     * What AATKit reports to the app
     */
    public interface Delegate {
        void aatkitUnknownBundleId();

        void aatkitObtainedAdRules(boolean obtainedAdRules);

        void aatkitHaveAd(int placementId);

        void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData);

        void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerPlacementLayout);

        void aatkitNoAd(int placementId);

        void aatkitShowingEmpty(int placementId);

        void aatkitUserEarnedIncentive(int placementId);

        void aatkitPauseForAd(int placementId);

        void aatkitResumeAfterAd(int placementId);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static boolean initialized;
    private static AATKitConfiguration configuration;
    private static AATKitRuntimeConfiguration runtimeConfiguration;
    private static Delegate delegate;
    private static AdRules adRules;
    private static String rulesSource;
    private static Activity currentActivity;
    private static final Map<Integer, Placement> placements = new LinkedHashMap<>();
    private static int nextPlacementId;
    private static final Set<AdNetwork> disabledNetworks = new HashSet<>();
    private static final Set<AdNetwork> keywordTargetingNetworks = new HashSet<>();
    private static Map<String, List<String>> targetingInfo;
    private static boolean debugScreenEnabled;
    private static boolean activityResumed;
    private static ShakeDetector shakeDetector;

    /**
     * Starts AATKit. The configuration's delegate is required: it hears about rules and ads.
     */
    public static void init(AATKitConfiguration config) {
        if (initialized) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(AATKit.class, "AATKit is already initialized.");
            }
            return;
        }
        configuration = config;
        delegate = config.getDelegate();
        Application application = config.getApplication();
        SharedPreferencesHelper.init(application);
        applyRuntimeConfiguration(config);
        loadRules(config);
        debugScreenEnabled = config.isUseDebugShake();
        initialized = true;
    }

    /**
     * Takes the initial rules, else the cached ones, and tells the delegate whether it got any.
     */
    private static void loadRules(AATKitConfiguration config) {
        String rulesJson = config.getInitialRules();
        rulesSource = "initial rules";
        if (rulesJson == null) {
            rulesJson = SharedPreferencesHelper.read(CACHED_RULES_KEY, null);
            rulesSource = "cache";
        }
        adRules = null;
        boolean unknownBundleId = false;
        if (rulesJson != null) {
            try {
                AdRules rules = new AdRules(rulesJson);
                if (rules.bundleId != null && !rules.bundleId.equals(getBundleId())) {
                    unknownBundleId = true;
                } else {
                    adRules = rules;
                }
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(AATKit.class, "Failed to read the ad rules from the " + rulesSource, e);
                }
            }
        }
        if (adRules == null) {
            rulesSource = "none";
        } else if (config.isShouldCacheRules()) {
            SharedPreferencesHelper.write(CACHED_RULES_KEY, adRules.json);
        }
        final boolean obtained = adRules != null;
        final boolean reportUnknownBundleId = unknownBundleId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reportUnknownBundleId) {
                    delegate.aatkitUnknownBundleId();
                }
                delegate.aatkitObtainedAdRules(obtained);
            }
        });
    }

    private static String getBundleId() {
        String alternativeBundleId = configuration.getAlternativeBundleId();
        return alternativeBundleId != null ? alternativeBundleId : configuration.getApplication().getPackageName();
    }

    private static void applyRuntimeConfiguration(AATKitRuntimeConfiguration config) {
        runtimeConfiguration = config;
        ConsentHelper.configure(configuration.getApplication(), config.isConsentRequired(), config.getSimpleConsent(),
                config.getDetailedConsent());
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void reconfigure(AATKitRuntimeConfiguration config) {
        applyRuntimeConfiguration(config);
    }

    /**
     * Unloads every ad, stops every reload and forgets the placements.
     */
    public static void destroy() {
        for (Placement placement : placements.values()) {
            stopPlacementAutoReload(placement.id);
            placement.unloadAll();
        }
        placements.clear();
        disableDebugScreen();
        currentActivity = null;
        initialized = false;
    }

    public static void onActivityResume(Activity activity) {
        currentActivity = activity;
        activityResumed = true;
        for (Placement placement : placements.values()) {
            if (placement.shownAd != null) {
                placement.shownAd.unload();
                placement.shownAd = null;
                delegate.aatkitResumeAfterAd(placement.id);
            } else if (placement.ad instanceof BannerAd) {
                placement.ad.resume(activity);
            }
        }
        updateShakeDetector();
    }

    public static void onActivityPause(Activity activity) {
        activityResumed = false;
        for (Placement placement : placements.values()) {
            if (placement.ad instanceof BannerAd) {
                placement.ad.pause();
            }
        }
        updateShakeDetector();
    }

    public static int createPlacement(String name, PlacementSize size) {
        return addPlacement(name, size, false);
    }

    public static int createRewardedVideoPlacement(String name) {
        return addPlacement(name, PlacementSize.Fullscreen, true);
    }

    private static int addPlacement(String name, PlacementSize size, boolean rewarded) {
        int id = nextPlacementId++;
        Context context = currentActivity != null ? currentActivity : configuration.getApplication();
        placements.put(id, new Placement(context, id, name, size, rewarded));
        return id;
    }

    /**
     * The view that shows a fixed banner placement's banner; null for other placements.
     */
    public static ViewGroup getPlacementView(int placementId) {
        return placements.get(placementId).view;
    }

    public static void setPlacementContentGravity(int placementId, int gravity) {
        placements.get(placementId).setContentGravity(gravity);
    }

    public static boolean reloadPlacement(int placementId) {
        return reloadPlacement(placementId, false);
    }

    /**
     * Starts loading through the placement's rules. Returns false when a load is under way, when
     * the frequency cap is reached, or when an unused fullscreen or native ad is loaded and the
     * reload is not forced; a forced reload drops that ad.
     */
    public static boolean reloadPlacement(int placementId, boolean force) {
        Placement placement = placements.get(placementId);
        if (placement.currentLoad != null || isFrequencyCapReachedForPlacement(placementId) || currentActivity == null) {
            return false;
        }
        if (placement.size.getBannerSize() == null && placement.hasAd()) {
            if (!force) {
                return false;
            }
            placement.ad.unload();
            placement.ad = null;
        }
        List<AdRules.Rule> rules = adRules == null ? Collections.<AdRules.Rule>emptyList()
                : adRules.rulesFor(placement.size, placement.rewarded);
        Object load = new Object();
        placement.currentLoad = load;
        loadNext(placement, load, rules, 0);
        return true;
    }

    /**
     * Tries the rules from the given index on, until an adapter loads.
     */
    private static void loadNext(final Placement placement, final Object load, final List<AdRules.Rule> rules, int index) {
        for (int i = index; i < rules.size(); i++) {
            final AdRules.Rule rule = rules.get(i);
            if (disabledNetworks.contains(rule.network)) {
                continue;
            }
            if (rule.network == AdNetwork.EMPTY) {
                placement.currentLoad = null;
                if (placement.view != null) {
                    placement.showBanner(null);
                }
                delegate.aatkitShowingEmpty(placement.id);
                return;
            }
            Ad ad = placement.createAdapter(rule.network);
            if (ad == null) {
                continue;
            }
            final int next = i + 1;
            final boolean[] failed = new boolean[1];
            ad.setListener(new AdListener(placement, load) {
                @Override
                public void onAdFailedToLoad(Ad ad, String message) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v(AATKit.class, rule.network + " failed to load for " + placement.name + ": " + message);
                    }
                    if (placement.currentLoad == load && !failed[0]) {
                        failed[0] = true;
                        ad.unload();
                        loadNext(placement, load, rules, next);
                    }
                }
            });
            Map<String, List<String>> keywords = placement.targetingInfo != null ? placement.targetingInfo : targetingInfo;
            TargetingInformation targeting = new TargetingInformation(
                    keywordTargetingNetworks.contains(rule.network) ? keywords : null);
            if (ad.load(currentActivity, rule.adId, placement.size.getBannerSize(), targeting)) {
                return;
            }
            if (failed[0]) {
                return;
            }
            ad.unload();
        }
        placement.currentLoad = null;
        delegate.aatkitNoAd(placement.id);
    }

    /**
     * Hears one adapter of one load of a placement.
     */
    private abstract static class AdListener implements Ad.Listener {
        final Placement placement;
        final Object load;

        AdListener(Placement placement, Object load) {
            this.placement = placement;
            this.load = load;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (placement.currentLoad != load) {
                ad.unload();
                return;
            }
            placement.currentLoad = null;
            if (placement.view != null) {
                placement.showBanner((BannerAd) ad);
                placement.impressions++;
                delegate.aatkitHaveAd(placement.id);
            } else if (placement.size == PlacementSize.MultiSizeBanner) {
                placement.ad = ad;
                BannerPlacementLayout layout = new BannerPlacementLayout(currentActivity, (BannerAd) ad);
                layout.addView(((BannerAd) ad).getBannerView());
                placement.impressions++;
                delegate.aatkitHaveAdForPlacementWithBannerView(placement.id, layout);
            } else {
                placement.ad = ad;
                delegate.aatkitHaveAd(placement.id);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(AATKit.class, "Ad clicked on placement " + placement.name);
            }
        }

        @Override
        public void onAdShown(Ad ad) {
            placement.impressions++;
            if (ad instanceof FullscreenAd) {
                delegate.aatkitPauseForAd(placement.id);
            }
        }

        @Override
        public void onUserEarnedIncentive(Ad ad) {
            delegate.aatkitUserEarnedIncentive(placement.id);
        }
    }

    public static void startPlacementAutoReload(int placementId) {
        startPlacementAutoReload(placementId, DEFAULT_AUTO_RELOAD_SECONDS);
    }

    /**
     * Reloads now and then every given number of seconds, until stopped.
     */
    public static void startPlacementAutoReload(final int placementId, final int seconds) {
        stopPlacementAutoReload(placementId);
        final Placement placement = placements.get(placementId);
        placement.autoReload = new Runnable() {
            @Override
            public void run() {
                reloadPlacement(placementId);
                handler.postDelayed(this, seconds * 1000L);
            }
        };
        placement.autoReload.run();
    }

    public static void stopPlacementAutoReload(int placementId) {
        Placement placement = placements.get(placementId);
        if (placement.autoReload != null) {
            handler.removeCallbacks(placement.autoReload);
            placement.autoReload = null;
        }
    }

    /**
     * Shows a loaded fullscreen or rewarded ad that is under its cap. The ad is used up by the show.
     */
    public static boolean showPlacement(int placementId) {
        Placement placement = placements.get(placementId);
        if (!(placement.ad instanceof FullscreenAd) || isFrequencyCapReachedForPlacement(placementId)) {
            return false;
        }
        FullscreenAd fullscreenAd = (FullscreenAd) placement.ad;
        if (!fullscreenAd.show()) {
            return false;
        }
        placement.ad = null;
        placement.shownAd = fullscreenAd;
        return true;
    }

    public static boolean hasAdForPlacement(int placementId) {
        return placements.get(placementId).hasAd();
    }

    /**
     * True when the placement had as many impressions since init as the rules allow it.
     */
    public static boolean isFrequencyCapReachedForPlacement(int placementId) {
        Placement placement = placements.get(placementId);
        Integer cap = frequencyCap(placement);
        return cap != null && placement.impressions >= cap;
    }

    /**
     * The placement's cap from the rules, or null when it has none.
     */
    private static Integer frequencyCap(Placement placement) {
        return adRules == null ? null : adRules.frequencyCaps.get(placement.name);
    }

    public static void setNetworkEnabled(AdNetwork network, boolean enabled) {
        if (enabled) {
            disabledNetworks.remove(network);
        } else {
            disabledNetworks.add(network);
        }
    }

    public static boolean isNetworkEnabled(AdNetwork network) {
        return !disabledNetworks.contains(network);
    }

    public static void addAdNetworkForKeywordTargeting(AdNetwork network) {
        keywordTargetingNetworks.add(network);
    }

    public static void removeAdNetworkForKeywordTargeting(AdNetwork network) {
        keywordTargetingNetworks.remove(network);
    }

    public static void setTargetingInfo(Map<String, List<String>> info) {
        targetingInfo = info;
    }

    /**
     * Targeting for one placement, used instead of the global targeting.
     */
    public static void setTargetingInfo(int placementId, Map<String, List<String>> info) {
        placements.get(placementId).targetingInfo = info;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("AATKit version: ").append(VERSION).append('\n');
        info.append("Plugin: ").append(PluginVersioningTool.getPluginInformation()).append('\n');
        info.append("Initialized: ").append(initialized).append('\n');
        if (configuration != null) {
            info.append("Bundle id: ").append(configuration.getApplication().getPackageName())
                    .append(", alternative: ").append(configuration.getAlternativeBundleId())
                    .append(", reporting with alternative: ").append(configuration.isShouldReportUsingAlternativeBundleId()).append('\n');
            info.append("Test mode account: ").append(configuration.getTestModeAccountId()).append('\n');
            info.append("Geo-location: ").append(runtimeConfiguration.isUseGeoLocation()).append('\n');
            info.append("Rules: ").append(rulesSource).append(adRules == null ? "" : " (" + adRules.rules.size() + ")").append('\n');
            info.append("Consent required: ").append(runtimeConfiguration.isConsentRequired())
                    .append(", simple consent: ").append(runtimeConfiguration.getSimpleConsent())
                    .append(", detailed consent: ").append(runtimeConfiguration.getDetailedConsent() == null
                            ? "none" : runtimeConfiguration.getDetailedConsent().getClass().getSimpleName()).append('\n');
        }
        info.append("Disabled networks: ").append(disabledNetworks).append('\n');
        info.append("Keyword targeting networks: ").append(keywordTargetingNetworks).append('\n');
        for (Placement placement : placements.values()) {
            Integer cap = frequencyCap(placement);
            info.append("Placement ").append(placement.name).append(" (").append(placement.id).append("): ")
                    .append(placement.rewarded ? "Rewarded" : placement.size.name())
                    .append(", ").append(placement.currentLoad != null ? "loading" : placement.hasAd() ? "loaded" : "no ad")
                    .append(", impressions: ").append(placement.impressions).append(cap == null ? "" : " of " + cap)
                    .append(placement.autoReload != null ? ", auto-reload" : "").append('\n');
        }
        return info.toString();
    }

    public static void enableDebugScreen() {
        debugScreenEnabled = true;
        updateShakeDetector();
    }

    public static void disableDebugScreen() {
        debugScreenEnabled = false;
        updateShakeDetector();
    }

    /**
     * Listens for shakes while the debug screen is enabled and an activity is resumed.
     */
    private static void updateShakeDetector() {
        boolean listen = debugScreenEnabled && activityResumed && currentActivity != null;
        if (listen && shakeDetector == null) {
            shakeDetector = new ShakeDetector(currentActivity);
        } else if (!listen && shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }
    }

    /**
     * Shows the debug information in a dialog when the device is shaken.
     */
    private static class ShakeDetector implements SensorEventListener {
        private final Activity activity;
        private final SensorManager sensorManager;
        private AlertDialog dialog;

        ShakeDetector(Activity activity) {
            this.activity = activity;
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }

        void stop() {
            sensorManager.unregisterListener(this);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_GRAVITY && (dialog == null || !dialog.isShowing())) {
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("AATKit")
                        .setMessage(getDebugInfo())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
