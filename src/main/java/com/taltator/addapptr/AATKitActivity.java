/*
 * Bridges a Unity game to the AATKit ad library on Android. A single shared instance takes calls
 * that name placements by string, posts the work to the activity's UI thread, and sends ad events
 * back to a named Unity object through UnitySendMessage. One of the init methods must succeed
 * first, because most entry points check isAATKit and return early otherwise. placementsMap maps
 * placement names to the library's integer ids. placementsAutoreload records which placements
 * should auto-reload, so pause, resume and view add or remove can stop and restart them.
 * Multi-size banners arrive through a delegate callback and are kept, with their layout params,
 * per placement id. Managed consent objects built during configuration are held so a consent
 * dialog can be shown later.
 */
package com.taltator.addapptr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.taltator.addapptr.ad.VASTAdData;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AATKitActivity implements AATKit.Delegate, ManagedConsent.ManagedConsentDelegate {
    /**
     * Plugin version handed to the versioning tool at init and put in front of the library version
     * by aatkitGetVersion.
     */
    private static final String VERSION = "2.16.1";
    private static final String TAG = "AATKitUnity";

    /**
     * Set only inside the init tasks on the UI thread and cleared by aatkitOnDestroy. isAATKit
     * also requires AATKit.isInitialized, so both must be true before placements can be used.
     */
    private boolean isInitialized = false;
    /**
     * Gates only the log helper; errors written through Log.e appear regardless of this flag.
     */
    private boolean debugLog = false;
    /**
     * Placement name to the integer id returned by AATKit. It is filled by aatkitCreatePlacement
     * and cleared on destroy. Reverse lookups from id to name scan it linearly.
     */
    private HashMap<String, Integer> placementsMap = new HashMap<>();
    /**
     * Placement name to whether auto-reload was requested. Native placements get no entry, and
     * lookups that unbox the value need the name to be present.
     */
    private HashMap<String, Boolean> placementsAutoreload = new HashMap<>();
    /**
     * Name of the Unity object that receives every aatkitEvent message. It is set on every init
     * call, including calls that then return early.
     */
    private String aatkitObject;
    private HashMap<String, AATKitNativeAd> nativeAds = new HashMap<>();
    private static int nativeAdLastId = 0;
    /**
     * Overwritten from UnityPlayer.currentActivity by every isActivity check, so each call works
     * with the activity Unity holds at call time.
     */
    private Activity activity = UnityPlayer.currentActivity;
    /**
     * Created lazily by instance(). It is also registered as the library delegate in every init
     * path, so all callbacks land on this object.
     */
    private static AATKitActivity sInstance = null;
    /**
     * Per placement id, the latest banner layout delivered by the multi-size callback. A newer
     * delivery destroys and replaces the older one.
     */
    private HashMap<Integer, BannerPlacementLayout> loadedMultiSizeBanners = new HashMap<>();
    /**
     * Per placement id, layout params that are reused when a new multi-size banner arrives, so a
     * position set earlier carries over to later loads.
     */
    private HashMap<Integer, FrameLayout.LayoutParams> multiSizeLayoutParams = new HashMap<>();
    /**
     * Created only when the configuration selects managed detailed consent; showConsentDialog
     * presents this object's dialog.
     */
    private ManagedConsent managedConsent;
    /**
     * Languages parsed from the configuration JSON. When the list is not empty it is applied to
     * both managed consent objects.
     */
    private List<ManagedConsent.Language> supportedConsentDialogLanguages = new LinkedList<>();
    /**
     * Set when the library asks for a consent UI. showConsentDialogIfNeeded consumes it and resets
     * it to null, so each request shows one dialog.
     */
    private ManagedConsent managedConsentNeedingUI;

    /**
     * Sends an event to the Unity object named at init. The value is a placement name or a flag
     * string, or an empty string when there is nothing to pass.
     */
    private void aatkitEvent(String event, String value) {
        UnityPlayer.UnitySendMessage(aatkitObject, event, value);
    }

    /**
     * Builds wrap-content FrameLayout params whose gravity follows the alignment codes TopLeft to
     * BottomRight (0 to 5). Any other code leaves gravity at its unset default.
     */
    @NonNull
    private FrameLayout.LayoutParams switchLayoutParams(int alignment) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        switch (alignment) {
        case TopLeft:
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            break;
        case TopCenter:
            // OR-ing TOP with CENTER leaves TOP on the vertical axis, because CENTER_VERTICAL's
            // bit is already part of TOP's bits. The result is horizontal centering along the top
            // edge, and the same holds for BOTTOM below.
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
            break;
        case TopRight:
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            break;
        case BottomLeft:
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            break;
        case BottomCenter:
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            break;
        case BottomRight:
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            break;
        }

        return layoutParams;
    }

    /**
     * Turns signed offsets into margins. A positive value is measured from the left or top edge, a
     * negative one from the right or bottom, and zero sets nothing. Example: x = -20, y = 15 gives
     * rightMargin 20 and topMargin 15.
     */
    private void setOffsetForLayoutParams(FrameLayout.LayoutParams layoutParams, int x, int y) {
        if (x > 0) {
            layoutParams.leftMargin = x;
        } else if (x < 0) {
            layoutParams.rightMargin = -x;
        }

        if (y > 0) {
            layoutParams.topMargin = y;
        } else if (y < 0) {
            layoutParams.bottomMargin = -y;
        }
    }

    /**
     * True only when this bridge's own init task has finished and the library reports itself
     * initialized. Otherwise it logs an error and the caller returns its default value.
     */
    private boolean isAATKit() {
        if (!isInitialized || !AATKit.isInitialized())
        {
            Log.e(TAG, "Fatal error! aatkit is not initialized!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Refreshes the cached activity on every check, so later posts go to whichever activity Unity
     * currently holds.
     */
    private boolean isActivity() {
        activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Fatal error! Activity is null.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reverse lookup by scanning placementsMap. It returns an empty string when the id is unknown,
     * and that string is then sent to Unity as the event value. If two names shared one id, the
     * first one the hash map yields would win.
     */
    private String getPlacementNameById(int placementId) {
        String placementName = "";
        for (Map.Entry<String, Integer> entry : placementsMap.entrySet()) {
            if (entry.getValue() == placementId) {
                placementName = entry.getKey();
                break;
            }
        }
        return placementName;
    }

    /**
     * Restarts auto-reload for every placement whose flag is true, which restores on resume what
     * the caller had requested.
     */
    private void startPlacementsAutoReload() {
        for (Map.Entry<String, Boolean> placementAutoReload : placementsAutoreload.entrySet()) {
            if (placementAutoReload.getValue()) {
                AATKit.startPlacementAutoReload(placementsMap.get(placementAutoReload.getKey()));
            }
        }
    }

    /**
     * Stops auto-reload for flagged placements but leaves their flags true, so
     * startPlacementsAutoReload can restart exactly these later.
     */
    private void stopPlacementsAutoReload() {
        for (Map.Entry<String, Boolean> placementAutoReload : placementsAutoreload.entrySet()) {
            if (placementAutoReload.getValue()) {
                AATKit.stopPlacementAutoReload(placementsMap.get(placementAutoReload.getKey()));
            }
        }
    }

    /**
     * Applies the init-only options from the JSON string, each one only when its key is present.
     * Empty strings and a zero test account id are skipped and leave the configuration untouched.
     * The same object then goes to setRuntimeConfiguration, which accepts it as a runtime
     * configuration. A value of the wrong JSON type throws JSONException, which fails the init
     * task.
     */
    @SuppressWarnings("SameParameterValue")
    private void setCustomConfiguration(AATKitConfiguration configuration, String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);

        if (json.has("AlternativeBundleId")) {
            String alternativeBundleId = json.getString("AlternativeBundleId");

            if (alternativeBundleId != null && !alternativeBundleId.equals("")) {
                configuration.setAlternativeBundleId(alternativeBundleId);
            }
        }

        if (json.has("InitialRules")) {
            String initialRules = json.getString("InitialRules");

            if (initialRules != null && !initialRules.equals("")) {
                configuration.setInitialRules(initialRules);
            }
        }

        if (json.has("ShouldCacheRules")) {
            boolean shouldCacheRules = json.getBoolean("ShouldCacheRules");

            configuration.setShouldCacheRules(shouldCacheRules);
        }

        if (json.has("ShouldReportUsingAlternativeBundleId")) {
            boolean shouldReportUsingAlternativeBundleId = json.getBoolean("ShouldReportUsingAlternativeBundleId");

            configuration.setShouldReportUsingAlternativeBundleId(shouldReportUsingAlternativeBundleId);
        }

        if (json.has("UseDebugShake")) {
            boolean useDebugShake = json.getBoolean("UseDebugShake");

            configuration.setUseDebugShake(useDebugShake);
        }

        if (json.has("TestModeAccountId")) {
            int testModeAccountId = json.getInt("TestModeAccountId");

            if (testModeAccountId != 0) {
                configuration.setTestModeAccountId(testModeAccountId);
            }
        }

        setRuntimeConfiguration(configuration, json);
    }

    /**
     * Shared by init and reconfigure: copies the optional geo-location and consent keys into the
     * given configuration. SimpleConsent and DetailedConsent are integers that reuse the 0, 1 and
     * 2 codes declared below; an unknown code sets nothing.
     */
    private void setRuntimeConfiguration(AATKitRuntimeConfiguration configuration, @NonNull JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("UseGeoLocation")) {
            boolean useGeoLocation = jsonObject.getBoolean("UseGeoLocation");
            configuration.setUseGeoLocation(useGeoLocation);
        }
        if (jsonObject.has("ConsentRequired")) {
            boolean consentRequired = jsonObject.getBoolean("ConsentRequired");
            configuration.setConsentRequired(consentRequired);
        }
        if (jsonObject.has("SimpleConsent")) {
            // SimpleConsent maps by number: 0 to OBTAINED, 1 to UNKNOWN, 2 to WITHHELD. The
            // constant names serve here only as those numbers.
            switch (jsonObject.getInt("SimpleConsent")) {
            case ConsentAutomatic:
                configuration.setSimpleConsent(AATKit.Consent.OBTAINED);
                break;
            case ConsentString:
                configuration.setSimpleConsent(AATKit.Consent.UNKNOWN);
                break;
            case ConsentManaged:
                configuration.setSimpleConsent(AATKit.Consent.WITHHELD);
                break;
            }
        }
        if (jsonObject.has("DetailedConsent")) {
            switch (jsonObject.getInt("DetailedConsent")) {
            case ConsentAutomatic:
                // The case labels are this class's int constants, while the created objects are
                // library classes of the same names, which is why the names are fully qualified.
                configuration.setDetailedConsent(new com.taltator.addapptr.ConsentAutomatic());
                break;
            // Without a ConsentString key, code 1 sets no detailed consent at all.
            case ConsentString:
                if (jsonObject.has("ConsentString")) {
                    String consentString = jsonObject.getString("ConsentString");
                    configuration.setDetailedConsent(new com.taltator.addapptr.ConsentString(consentString));
                }
                break;
            // Creates a new managed consent with this bridge as its delegate and replaces any
            // earlier one, so showConsentDialog uses the object from the latest configuration.
            case ConsentManaged:
                managedConsent = new ManagedConsent(this);
                createSupportedConsentDialogLanguages(jsonObject);
                if (supportedConsentDialogLanguages.size() > 0) {
                    managedConsent.setSupportedLanguages(supportedConsentDialogLanguages);
                }
                configuration.setDetailedConsent(managedConsent);
                break;
            }
        }
    }

    /**
     * Reads the ManagedConsentLanguages array of integer codes and appends the matching languages.
     * Codes outside 0 to 23 are logged and skipped rather than failing, while an element that is
     * not an integer throws JSONException. The numbering follows the cases below, so the caller
     * must send codes in this same order.
     */
    private void createSupportedConsentDialogLanguages(@NonNull JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("ManagedConsentLanguages")) {
            JSONArray languageArray = jsonObject.getJSONArray("ManagedConsentLanguages");

            for (int i = 0; i < languageArray.length(); i++){
                int languageInt = languageArray.getInt(i);
                ManagedConsent.Language language = null;

                switch (languageInt) {
                case 0:
                    language = ManagedConsent.Language.BULGARIAN;
                    break;
                case 1:
                    language = ManagedConsent.Language.CROATIAN;
                    break;
                case 2:
                    language = ManagedConsent.Language.CZECH;
                    break;
                case 3:
                    language = ManagedConsent.Language.DANISH;
                    break;
                case 4:
                    language = ManagedConsent.Language.DUTCH;
                    break;
                case 5:
                    language = ManagedConsent.Language.ESTONIAN;
                    break;
                case 6:
                    language = ManagedConsent.Language.ENGLISH;
                    break;
                case 7:
                    language = ManagedConsent.Language.FINNISH;
                    break;
                case 8:
                    language = ManagedConsent.Language.FRENCH;
                    break;
                case 9:
                    language = ManagedConsent.Language.GERMAN;
                    break;
                case 10:
                    language = ManagedConsent.Language.GREEK;
                    break;
                case 11:
                    language = ManagedConsent.Language.HUNGARIAN;
                    break;
                case 12:
                    language = ManagedConsent.Language.IRISH;
                    break;
                case 13:
                    language = ManagedConsent.Language.ITALIAN;
                    break;
                case 14:
                    language = ManagedConsent.Language.LATVIAN;
                    break;
                case 15:
                    language = ManagedConsent.Language.LITHUANIAN;
                    break;
                case 16:
                    language = ManagedConsent.Language.MALTESE;
                    break;
                case 17:
                    language = ManagedConsent.Language.POLISH;
                    break;
                case 18:
                    language = ManagedConsent.Language.PORTUGUESE;
                    break;
                case 19:
                    language = ManagedConsent.Language.ROMANIAN;
                    break;
                case 20:
                    language = ManagedConsent.Language.SLOVAK;
                    break;
                case 21:
                    language = ManagedConsent.Language.SLOVENIAN;
                    break;
                case 22:
                    language = ManagedConsent.Language.SPANISH;
                    break;
                case 23:
                    language = ManagedConsent.Language.SWEDISH;
                    break;
                default:
                    log("Language " + languageInt + " is not supported!");
                    break;
                }

                if (language != null)
                {
                    supportedConsentDialogLanguages.add(language);
                }
            }
        }
    }

    /**
     * Converts the caller's content gravity code (0 top, 1 bottom, 2 center) to an Android Gravity
     * value. It returns -1 as a "none" marker, which aatkitSetPlacementContentGravity checks
     * before calling the library.
     */
    private int getGravityFor(int gravity) {
        int gravityNative;

        switch (gravity) {
        case 0:
            gravityNative =  Gravity.TOP;
            break;
        case 1:
            gravityNative =  Gravity.BOTTOM;
            break;
        case 2:
            gravityNative =  Gravity.CENTER;
            break;
        default:
            log("Unsupported gravity value: " + gravity);
            gravityNative = -1;
            break;
        }

        return gravityNative;
    }

    /**
     * The ordinals of this enum are the network integers sent by the caller and are read through
     * values()[network]. Inserting or reordering entries would change which network every existing
     * code means. An integer beyond the last entry throws ArrayIndexOutOfBoundsException.
     */
    private enum AATKitAdNetwork {
        // Please, always add new entries at the end
        HOUSE, //0
        INMOBI,
        ADMOB,
        EMPTY,
        APPLOVIN,
        SMARTAD,
        ADX,
        DFP,
        SMAATO,
        FACEBOOK,
        UNITYADS,
        ADCOLONY,
        LOOPME,
        AMAZON,
        MOPUB,
        OPENX,
        FLURRY,
        PERMODO,
        APPNEXUS,
        INNERACTIVE,
        APPNEXUSHBMOPUB,
        APPNEXUSHBDFP,
        OGURY,
        CRITEO,
        SPOTX,
        GENERICVAST,
        ONEBYAOL,
        THIRDPRESENCE,
        VUNGLE,
        RUBICON,
        YANDEX,
        AMAZONHB,
        INLOCO
        // always add new entries at the end!
    }

    /**
     * Placement size codes from the caller. All codes except Rewarded and BannerAuto index
     * PlacementSize.values() directly in aatkitCreatePlacement, so they must match that enum's
     * order.
     */
    private static final int Banner320x53 = 0;
    private static final int Banner768x90 = 1;
    private static final int Banner300x250 = 2;
    private static final int Fullscreen = 3;
    private static final int Native = 5;
    private static final int MultiSizeBanner = 6;
    private static final int BannerAuto = 10;

    /**
     * Alignment codes read by switchLayoutParams.
     */
    private static final int TopLeft = 0;
    private static final int TopCenter = 1;
    private static final int TopRight = 2;
    private static final int BottomLeft = 3;
    private static final int BottomCenter = 4;
    private static final int BottomRight = 5;

    /**
     * Consent mode codes used by both the SimpleConsent and DetailedConsent JSON keys.
     */
    private static final int ConsentAutomatic = 0;
    private static final int ConsentString = 1;
    private static final int ConsentManaged = 2;

    /**
     * Handled separately in aatkitCreatePlacement and never used as a PlacementSize index.
     */
    private static final int Rewarded = 7;

    /**
     * Lazily creates the shared instance on first use. The init methods register this same
     * instance as the library delegate.
     */
    public static AATKitActivity instance() {
        if (sInstance == null) {
            sInstance = new AATKitActivity();
        }
        return sInstance;
    }


    /**
     * Translates the bridge enum to the library's AdNetwork. Entries without a case, such as
     * HOUSE, fall to the default branch, which logs and returns null; the keyword targeting
     * methods skip a null result.
     */
    private AdNetwork getAdNetworkFor(AATKitAdNetwork network) {
        AdNetwork retVal = null;
        switch(network) {
        case INMOBI:
            retVal = AdNetwork.INMOBI;
            break;
        case ADMOB:
            retVal = AdNetwork.ADMOB;
            break;
        case EMPTY:
            retVal = AdNetwork.EMPTY;
            break;
        case APPLOVIN:
            retVal = AdNetwork.APPLOVIN;
            break;
        case SMARTAD:
            retVal = AdNetwork.SMARTAD;
            break;
        case ADX:
            retVal = AdNetwork.ADX;
            break;
        case DFP:
            retVal = AdNetwork.DFP;
            break;
        case SMAATO:
            retVal = AdNetwork.SMAATO;
            break;
        case FACEBOOK:
            retVal = AdNetwork.FACEBOOK;
            break;
        case UNITYADS:
            retVal = AdNetwork.UNITYADS;
            break;
        case ADCOLONY:
            retVal = AdNetwork.ADCOLONY;
            break;
        case LOOPME:
            retVal = AdNetwork.ONEBYAOL;
            break;
        case MOPUB:
            retVal = AdNetwork.MOPUB;
            break;
        case FLURRY:
            retVal = AdNetwork.FLURRY;
            break;
        case APPNEXUS:
            retVal = AdNetwork.APPNEXUS;
            break;
        case INNERACTIVE:
            retVal = AdNetwork.INNERACTIVE;
            break;
        case OGURY:
            retVal = AdNetwork.OGURY;
            break;
        case CRITEO:
            retVal = AdNetwork.CRITEO;
            break;
        case SPOTX:
            retVal = AdNetwork.SPOTX;
            break;
        case GENERICVAST:
            retVal = AdNetwork.GENERICVAST;
            break;
        case ONEBYAOL:
            retVal = AdNetwork.ONEBYAOL;
            break;
        case VUNGLE:
            retVal = AdNetwork.VUNGLE;
            break;
        case RUBICON:
            retVal = AdNetwork.RUBICON;
            break;
        case YANDEX:
            retVal = AdNetwork.YANDEX;
            break;
        case AMAZONHB:
            retVal = AdNetwork.AMAZONHB;
            break;
        case INLOCO:
            retVal = AdNetwork.INLOCO;
            break;
        default:
            retVal = null;
            log("This network does not exist or it's not supported!");
            break;
        }
        return retVal;
    }

    /**
     * Attaches the view to the activity's content FrameLayout only when it has no parent, so a
     * repeat call for an attached view does nothing. It touches the view hierarchy and therefore
     * must run on the UI thread.
     */
    private void addPlacementToView(final View view) {
        if (view.getParent() == null) {
            final Window window = activity.getWindow();
            final FrameLayout contentLayout = window.getDecorView().findViewById(android.R.id.content);
            contentLayout.addView(view);
        }
    }

    /**
     * Returns the popup's content view when it is a BannerPlacementLayout, otherwise null.
     */
    private BannerPlacementLayout getBannerPlacementLayout(PopupWindow popup) {
        View popupView = popup.getContentView();

        if (popupView instanceof BannerPlacementLayout) {
            return ((BannerPlacementLayout) popupView);
        }

        return null;
    }

    /**
     * Writes output only after aatkitSetDebugEnabled has switched debugLog on.
     */
    private void log(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Estimates the physical screen diagonal in inches from the pixel size and the display's x and
     * y densities. The raw or real size is tried first, because plain metrics can leave out system
     * bars; if reflection fails, the earlier values stay. Example: 1080 by 1920 pixels at 440 dpi
     * on both axes gives about 2.45 by 4.36 inches, a diagonal near 5.0.
     */
    @SuppressLint("NewApi")
    private double getDeviceScreenDiagonal(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            // On API 14 to 16 the raw size getters are reached through reflection, and any failure
            // keeps the values from getMetrics.
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {

            }
        }
        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                // getRealMetrics also refreshes xdpi and ydpi, which the inch calculation below
                // uses together with the real size.
                display.getRealMetrics(displayMetrics);
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception e) {
            }
        }

        // Pixels divided by dots per inch gives inches per axis, and the diagonal follows from
        // Pythagoras.
        double wInches = widthPixels / displayMetrics.xdpi;
        double hInches = heightPixels / displayMetrics.ydpi;
        return Math.sqrt(Math.pow(wInches, 2) + Math.pow(hInches, 2));
    }

    /**
     * Replaces the placement view's layout params with fresh ones for this alignment and offset,
     * so any position from aatkitSetPlacementPosition is dropped. It must run on the UI thread. An
     * unknown name throws when its null id is unboxed.
     */
    private void alignBanner(String placementName, int align, int posX, int posY) {
        final int placement = placementsMap.get(placementName);
        View placementView = AATKit.getPlacementView(placement);
        FrameLayout.LayoutParams params = switchLayoutParams(align);
        setOffsetForLayoutParams(params, posX, posY);
        placementView.setLayoutParams(params);
    }

    /**
     * Applies the alignment to the banner layout that is currently loaded. If params are already
     * stored for the placement, they are replaced too, so the next banner delivered by the
     * callback keeps this alignment.
     */
    private void alignMultiSizeBanner(BannerPlacementLayout bannerPlacementLayout, String placementName, int align, int posX, int posY) {
        FrameLayout.LayoutParams layoutParams = switchLayoutParams(align);

        setOffsetForLayoutParams(layoutParams, posX, posY);
        bannerPlacementLayout.setLayoutParams(layoutParams);

        int placement = placementsMap.get(placementName);

        if (multiSizeLayoutParams.containsKey(placement)) {
            multiSizeLayoutParams.put(placement, layoutParams);
        }
    }

    /**
     * Main init entry. It records the Unity object, then builds the configuration from the JSON
     * and initializes the library on the UI thread, blocking the calling thread until that task
     * ends. A call made after a successful init returns early. A JSON or library error reaches get
     * as an ExecutionException, is logged with its cause, and leaves isInitialized false.
     */
    public void aatkitInit(String unityObjectName, String jsonString) {
        Log.d(TAG, "init");

        aatkitObject = unityObjectName;

        if (!isActivity() || AATKit.isInitialized()) {
            return;
        }

        FutureTask<Boolean> initTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Unity, VERSION);
                AATKitConfiguration config = new AATKitConfiguration(activity.getApplication());
                config.setDelegate(sInstance);
                setCustomConfiguration(config, jsonString);
                AATKit.init(config);
                // Reports the current activity as resumed right after init; aatkitOnResume does
                // the same on later resumes.
                AATKit.onActivityResume(activity);
                // Set last, so a failure in any earlier step leaves isAATKit returning false.
                isInitialized = true;
                return true;
            }
        });

        // If this is called on the UI thread itself, runOnUiThread runs the task at once and get
        // below returns without waiting.
        activity.runOnUiThread(initTask);

        try {
            // The task only ever returns true, so failures arrive as exceptions from get rather
            // than as false.
            if (!initTask.get()) {
                Log.e(TAG, "Can't init aatkit!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init call error!", e.getCause());
        }
    }

    /**
     * Same flow as the JSON variant but with a plain configuration, so no consent or rule options
     * are applied.
     */
    @Deprecated
    public void aatkitInit(String unityObjectName) {
        Log.d(TAG, "init");

        aatkitObject = unityObjectName;

        if (!isActivity() || AATKit.isInitialized()) {
            return;
        }

        FutureTask<Boolean> initTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Unity, VERSION);
                AATKitConfiguration config = new AATKitConfiguration(activity.getApplication());
                config.setDelegate(sInstance);
                AATKit.init(config);
                AATKit.onActivityResume(activity);
                isInitialized = true;
                return true;
            }
        });

        activity.runOnUiThread(initTask);

        try {
            if (!initTask.get()) {
                Log.e(TAG, "Can't init aatkit!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init call error!", e.getCause());
        }
    }

    /**
     * Same blocking init flow, with the test account id set on the configuration.
     */
    @Deprecated
    public void aatkitInitWithTestMode(String unityObjectName, final int testID) {
        Log.d(TAG, "initWithTestMode");

        aatkitObject = unityObjectName;

        if (!isActivity() || AATKit.isInitialized()) {
            return;
        }

        FutureTask<Boolean> initTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String jsonStringFromUnity = "{\"AlternativeBundleId\":\"999\"}";
                JSONObject json = new JSONObject(jsonStringFromUnity);
                Log.d(TAG, "AlternativeBundleId = " + json.getInt("AlternativeBundleId"));
                Log.d(TAG, "Init testID = " + testID);
                PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Unity, VERSION);
                AATKitConfiguration config = new AATKitConfiguration(activity.getApplication());
                config.setDelegate(sInstance);
                config.setTestModeAccountId(testID);
                AATKit.init(config);
                AATKit.onActivityResume(activity);
                isInitialized = true;
                return true;
            }
        });

        activity.runOnUiThread(initTask);
        try {
            if (!initTask.get()) {
                Log.e(TAG, "Can't init aatkit!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initWithTestMode call error!", e.getCause());
        }
    }

    /**
     * Same flow, setting rule caching and the initial rules directly. Unlike the JSON path, an
     * empty rules string is passed through as given.
     */
    @Deprecated
    public void aatkitInitWithRulesCaching(String unityObjectName, final boolean shouldCacheRules, final String initialRules) {
        Log.d(TAG, "initWithRulesCaching");

        aatkitObject = unityObjectName;

        if (!isActivity() || AATKit.isInitialized()) {
            return;
        }

        FutureTask<Boolean> initTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Unity, VERSION);
                AATKitConfiguration config = new AATKitConfiguration(activity.getApplication());
                config.setDelegate(sInstance);
                config.setShouldCacheRules(shouldCacheRules);
                config.setInitialRules(initialRules);
                AATKit.init(config);
                AATKit.onActivityResume(activity);
                isInitialized = true;
                return true;
            }
        });

        activity.runOnUiThread(initTask);

        try {
            if (!initTask.get()) {
                Log.e(TAG, "Can't init aatkit!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initWithRulesCaching call error!", e.getCause());
        }
    }

    /**
     * Posted without waiting. It tells the library the activity paused and stops every flagged
     * auto-reload, keeping the flags for aatkitOnResume.
     */
    public void aatkitOnPause() {
        log("onPause");
        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AATKit.onActivityPause(activity);
                stopPlacementsAutoReload();
            }
        });
    }

    /**
     * Posted without waiting. It is the mirror of aatkitOnPause and restarts auto-reload for
     * placements whose flag is true.
     */
    public void aatkitOnResume() {
        log("onResume");

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AATKit.onActivityResume(activity);
                startPlacementsAutoReload();
            }
        });
    }

    /**
     * Creates a placement on the UI thread and blocks until done. It returns the suggested size in
     * pixels as "WIDTHxHEIGHT", or null when a check fails or the task throws. BannerAuto picks
     * 768x90 for a diagonal of 6.5 inches or more, else 320x53. Example: a 5.0 inch screen at
     * density 2.625 resolves to 320x53 and returns "840x139".
     */
    public String aatkitCreatePlacement(final String name, final int placementSize) {
        log("createPlacement: " + name + " - " + placementSize);

        if (!isActivity() || !isAATKit()) {
            return null;
        }

        FutureTask<String> createPlacementTask = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                int placement = 0;
                int suggestedPlacementHeight   = 0;
                int suggestedPlacementWidth   = 0;
                int resolvedPlacementSize = placementSize;
                if (placementSize == BannerAuto) {
                    double inches = getDeviceScreenDiagonal(activity);
                    if(inches >= 6.5) {
                        resolvedPlacementSize = Banner768x90;
                        placement = AATKit.createPlacement(name, PlacementSize.Banner768x90);
                    } else {
                        resolvedPlacementSize = Banner320x53;
                        placement = AATKit.createPlacement(name, PlacementSize.Banner320x53);
                    }
                } else if (placementSize == Rewarded) {
                    placement = AATKit.createRewardedVideoPlacement(name);
                } else {
                    // Relies on PlacementSize's ordinal order matching the caller's size codes. An
                    // out-of-range code throws inside the task, and the method then returns null.
                    placement = AATKit.createPlacement(name, PlacementSize.values()[placementSize]);
                }
                // Only banner views are attached here; fullscreen, native, multi-size and rewarded
                // placements are not. A multi-size banner is attached by
                // aatkitHaveAdForPlacementWithBannerView once an ad arrives.
                if (placementSize != Fullscreen && placementSize != Native && placementSize != MultiSizeBanner && placementSize != Rewarded) {
                    View placementView = AATKit.getPlacementView(placement);
                    addPlacementToView(placementView);
                }
                // Reusing a name overwrites its id, so later calls address the newest placement.
                placementsMap.put(name, placement);

                // Native placements get no auto-reload flag and are therefore skipped by pause and
                // resume.
                if (placementSize != Native) {
                    placementsAutoreload.put(name, false);
                }

                DisplayMetrics displayMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();
                float density  = displayMetrics.density;

                // Switches on the resolved size, so BannerAuto reports the banner it actually
                // created. Sizes in dp are scaled by density and rounded: 53 dp at density 2.625
                // is 139.125, which becomes 139. Native, multi-size and rewarded fall to default
                // and report "0x0".
                switch (resolvedPlacementSize) {
                case Banner320x53:
                    suggestedPlacementWidth = Math.round(320 * density);
                    suggestedPlacementHeight = Math.round(53 * density);
                    break;
                case Banner300x250:
                    suggestedPlacementWidth = Math.round(300 * density);
                    suggestedPlacementHeight = Math.round(250 * density);
                    break;
                case Banner768x90:
                    suggestedPlacementWidth = Math.round(768 * density);
                    suggestedPlacementHeight = Math.round(90 * density);
                    break;
                // Fullscreen reports the display metrics' pixel size directly, with no density
                // scaling.
                case Fullscreen: {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    DisplayMetrics size = new DisplayMetrics();
                    display.getMetrics(size);
                    suggestedPlacementWidth = size.widthPixels;
                    suggestedPlacementHeight = size.heightPixels;
                    break;
                }
                default:
                    break;
                }

                log("placement size: " + suggestedPlacementWidth + "x" + suggestedPlacementHeight);

                return suggestedPlacementWidth + "x" + suggestedPlacementHeight;
            }
        });

        activity.runOnUiThread(createPlacementTask);

        try {
            return createPlacementTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "createPlacement call error!", e.getCause());
            return null;
        }
    }

    /**
     * Passes straight to the library without the init or activity checks.
     */
    public String aatkitGetDebugInfo() {
        log("getDebugInfo");
        return AATKit.getDebugInfo();
    }

    /**
     * Combines the plugin version and the library version in one string.
     */
    public String aatkitGetVersion() {
        log("getVersion");
        return VERSION + " (internal " + AATKit.getVersion() + ")";
    }

    /**
     * Enables this bridge's debug logging only when an activity exists; nothing here turns it off
     * again.
     */
    public void aatkitSetDebugEnabled() {
        if (isActivity()) {
            Log.d(TAG, "Please use: 'adb shell setprop log.tag.AATKit VERBOSE' to get detailed debug logs.");
            debugLog = true;
        }
    }

    /**
     * Maps the caller's network code through the ordinal table and skips networks with no mapping,
     * while a code beyond the enum throws. It runs on the caller's thread with no init check.
     */
    public void aatkitAddAdNetworkForKeywordTargeting(int network) {
        log("aatkitAddAdNetworkForKeywordTargeting: " + network);
        AdNetwork adNetwork = getAdNetworkFor(AATKitAdNetwork.values()[network]);
        if (adNetwork != null) {
            AATKit.addAdNetworkForKeywordTargeting(adNetwork);
        }
    }

    /**
     * Mirror of aatkitAddAdNetworkForKeywordTargeting, with the same code handling.
     */
    public void aatkitRemoveAdNetworkForKeywordTargeting(int network) {
        log("aatkitRemoveAdNetworkForKeywordTargeting: " + network);
        AdNetwork adNetwork = getAdNetworkFor(AATKitAdNetwork.values()[network]);
        if (adNetwork != null) {
            AATKit.removeAdNetworkForKeywordTargeting(adNetwork);
        }
    }

    /**
     * Runs the reload on the UI thread and blocks for its result. Any exception, including an
     * unknown name whose null id cannot be unboxed, makes it return false.
     */
    public boolean aatkitReloadPlacement (final String placementName) {
        log("reloadPlacement: " + placementName);

        if (!isActivity() || !isAATKit()) {
            return false;
        }

        FutureTask<Boolean> reloadTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AATKit.reloadPlacement(placementsMap.get(placementName));
            }
        });

        activity.runOnUiThread(reloadTask);

        try {
            return reloadTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "reloadPlacement call error!", e.getCause());
            return false;
        }
    }

    /**
     * Same as aatkitReloadPlacement, but passes the forced flag through to the library.
     */
    public boolean aatkitReloadPlacementForced (final String placementName, final boolean forced) {
        log("reloadPlacement: " + placementName + " forced: " + forced);

        if (!isActivity() || !isAATKit()) {
            return false;
        }

        FutureTask<Boolean> reloadTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AATKit.reloadPlacement(placementsMap.get(placementName), forced);
            }
        });

        activity.runOnUiThread(reloadTask);

        try {
            return reloadTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "reloadPlacementForced call error!", e.getCause());
            return false;
        }
    }

    /**
     * Asks the library to show the placement on the UI thread and returns its result; failed
     * checks and errors both give false.
     */
    public boolean aatkitShowPlacement(final String placementName) {
        log("showPlacement: " + placementName);

        if (!isActivity() || !isAATKit()) {
            return false;
        }

        FutureTask<Boolean> showTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AATKit.showPlacement(placementsMap.get(placementName));
            }
        });

        activity.runOnUiThread(showTask);

        try {
            return showTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showPlacement call error!", e.getCause());
            return false;
        }
    }

    /**
     * Re-attaches the placement view if it is detached and restarts auto-reload when the flag is
     * set. The work is posted without waiting, so an unknown name or a missing flag fails on the
     * UI thread rather than in the caller.
     */
    public void aatkitAddPlacementToView(final String placementName) {
        log("addPlacementToView: " + placementName);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int placement = placementsMap.get(placementName);
                View view = AATKit.getPlacementView(placement);
                addPlacementToView(view);
                if (placementsAutoreload.get(placementName)) {
                    AATKit.startPlacementAutoReload(placementsMap.get(placementName));
                }
            }
        });
    }

    /**
     * Detaches the view from the content layout and stops auto-reload if flagged. The flag stays
     * true, so a later aatkitAddPlacementToView restarts the reload.
     */
    public void aatkitRemovePlacementFromView(final String placementName) {
        log("removePlacementFromView: " + placementName);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Window window = activity.getWindow();
                final FrameLayout contentLayout = window.getDecorView().findViewById(android.R.id.content);
                contentLayout.removeView(AATKit.getPlacementView(placementsMap.get(placementName)));
                if (placementsAutoreload.get(placementName)) {
                    AATKit.stopPlacementAutoReload(placementsMap.get(placementName));
                }
            }
        });
    }

    /**
     * Starts the library's auto-reload and records the flag, so pause, resume and view changes
     * keep honoring it.
     */
    public void aatkitStartPlacementAutoReload (final String placementName) {
        log("startPlacementAutoReload: " + placementName);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AATKit.startPlacementAutoReload(placementsMap.get(placementName));
                placementsAutoreload.put(placementName, true);
            }
        });
    }

    /**
     * Starts auto-reload with a custom interval but sets no flag, so pause, resume and view add or
     * remove won't restart it.
     */
    public void aatkitStartPlacementAutoReloadWithSeconds(final String placementName, final int seconds) {
        log("startPlacementAutoReloadWithSeconds: " + placementName + " - " + seconds);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AATKit.startPlacementAutoReload(placementsMap.get(placementName), seconds);
            }
        });
    }

    /**
     * Stops auto-reload and clears the flag, so neither resume nor re-attaching the view restarts
     * it.
     */
    public void aatkitStopPlacementAutoReload (final String placementName) {
        log("stopPlacementAutoReload: " + placementName);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AATKit.stopPlacementAutoReload(placementsMap.get(placementName));
                placementsAutoreload.put(placementName, false);
            }
        });
    }

    /**
     * Blocking query on the UI thread; returns false when a check fails or the call throws.
     */
    public boolean aatkitHasAdForPlacement (final String placementName) {
        log("hasAdForPlacement: " + placementName);

        if (!isActivity() || !isAATKit()) {
            return false;
        }

        FutureTask<Boolean> adPlacementTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AATKit.hasAdForPlacement(placementsMap.get(placementName));
            }
        });

        activity.runOnUiThread(adPlacementTask);
        try {
            return adPlacementTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "hasAdForPlacement call error!", e.getCause());
            return false;
        }
    }

    /**
     * Switches the library debug screen on or off on the UI thread without waiting.
     */
    public void aatkitSetDebugShakeEnabled (final boolean enabled) {
        log("setDebugShakeEnabled = " + enabled);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    AATKit.enableDebugScreen();
                } else {
                    AATKit.disableDebugScreen();
                }
            }
        });
    }

    /**
     * Teardown: the init check runs first and the flag is cleared at once, so calls made while the
     * teardown is still queued fail isAATKit. On the UI thread it then pauses, stops auto-reloads,
     * forgets all placement names and destroys the library.
     */
    public void aatkitOnDestroy () {
        log("onDestroy");

        if (!isAATKit() || !isActivity()) {
            return;
        }

        isInitialized = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isInitialized = false;
                AATKit.onActivityPause(activity);
                stopPlacementsAutoReload();
                placementsMap.clear();
                placementsAutoreload.clear();
                AATKit.destroy();
            }
        });
    }

    /**
     * Pins the view at absolute top-left pixel margins using fresh params, dropping any earlier
     * alignment. Negative values are assigned as given, unlike in setOffsetForLayoutParams.
     */
    public void aatkitSetPlacementPosition (final String placementName, final int posX, final int posY) {
        log("setPlacementPosition: " + placementName + " - " + posX + "x" + posY);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = AATKit.getPlacementView(placementsMap.get(placementName));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = posX;
                params.topMargin = posY;
                view.setLayoutParams(params);
            }
        });
    }

    /**
     * Aligns with a zero offset, so no margins are set.
     */
    public void aatkitSetPlacementAlignment (final String placementName, final int align) {
        log("setPlacementAlignment: " + placementName + " - " + align);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alignBanner(placementName, align, 0,0);
            }
        });
    }

    /**
     * Alignment plus a signed offset; the sign picks the edge as in setOffsetForLayoutParams.
     */
    public void aatkitSetPlacementAlignmentWithOffset(final String placementName, final int align, final int posX, final int posY) {
        log("aatkitSetPlacementAlignmentWithOffset: " + placementName + " - " + align + " - " + posX + " - " + posY);

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alignBanner(placementName, align, posX, posY);
            }
        });
    }

    /**
     * The id is looked up before the checks, so an unknown name throws on the caller's thread.
     * When no multi-size banner has loaded yet, the call does nothing and the alignment is not
     * kept for a later banner.
     */
    public void aatkitSetMultiSizeAlignment(final String placementName, final int align) {
        log("aatkitSetMultiSizeAlignment: " + placementName + " - " + align);

        final int placementId = placementsMap.get(placementName);
        final BannerPlacementLayout bannerPlacementLayout = loadedMultiSizeBanners.get(placementId);

        if (!isActivity() || !isAATKit() || bannerPlacementLayout == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alignMultiSizeBanner(bannerPlacementLayout, placementName, align, 0, 0);
            }
        });
    }

    /**
     * Same as aatkitSetMultiSizeAlignment, with a signed offset added.
     */
    public void aatkitSetMultiSizeAlignmentWithOffset(final String placementName, final int align, final int posX, final int posY) {
        log("aatkitSetMultiSizeAlignmentWithOffset: " + placementName + " - " + align + " - " + posX + " - "
            + posY);

        final int placementId = placementsMap.get(placementName);
        final BannerPlacementLayout bannerPlacementLayout = loadedMultiSizeBanners.get(placementId);

        if (!isActivity() || !isAATKit() || bannerPlacementLayout == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alignMultiSizeBanner(bannerPlacementLayout, placementName, align, posX, posY);
            }
        });
    }

    /**
     * Unlike alignment, this works before any banner has loaded: it creates and stores the params,
     * which the delegate callback then uses for the next banner. Gravity is forced to top-left
     * with the given margins, overriding any stored alignment.
     */
    public void aatkitSetMultiSizePosition(final String placementName, final int posX, final int posY) {
        log("aatkitSetMultiSizePosition: " + posX + "x" + posY);

        boolean containsMultiSizeBannerPlacement = placementsMap.containsKey(placementName);

        if (!isActivity() || !isAATKit() || !containsMultiSizeBannerPlacement) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int placementId = placementsMap.get(placementName);
                FrameLayout.LayoutParams layoutParams = multiSizeLayoutParams.get(placementId);

                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    multiSizeLayoutParams.put(placementId, layoutParams);
                }

                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.leftMargin = posX;
                layoutParams.topMargin = posY;

                BannerPlacementLayout bannerPlacementLayout = loadedMultiSizeBanners.get(placementId);

                if (bannerPlacementLayout != null) {
                    bannerPlacementLayout.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Global targeting, passed straight to the library without the init or activity checks.
     */
    public void aatkitSetTargetingInfo(HashMap<String, List<String>> targetingInfo) {
        log("aatkitSetTargetingInfo");
        AATKit.setTargetingInfo(targetingInfo);
    }

    /**
     * Per-placement targeting; unknown names are ignored instead of throwing.
     */
    public void aatkitSetTargetingInfo(final String placementName,
                                       HashMap<String, List<String>> targetingInfo) {
        log("aatkitSetTargetingInfo: " + placementName);
        if (placementsMap.containsKey(placementName)) {
            AATKit.setTargetingInfo(placementsMap.get(placementName), targetingInfo);
        }
    }

    /**
     * Posted without waiting. The network code is mapped through getAdNetworkFor on the UI thread
     * before the library call.
     */
    public void aatkitSetNetworkEnabled (final int network, final boolean enabled) {
        log("setNetworkEnabled " + network);

        if(!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdNetwork adNetwork = getAdNetworkFor(AATKitAdNetwork.values()[network]);
                AATKit.setNetworkEnabled(adNetwork, enabled);
            }
        });

    }

    /**
     * Blocking query; returns false when a check fails, the code is out of range, or the library
     * call throws.
     */
    public boolean aatkitIsNetworkEnabled (final int network) {

        if(!isActivity() || !isAATKit()) {
            return false;
        }

        FutureTask<Boolean> networkTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AdNetwork adNetwork = getAdNetworkFor(AATKitAdNetwork.values()[network]);
                boolean result = AATKit.isNetworkEnabled(adNetwork);
                log("isNetworkEnabled" + network + " = " + result);
                return result;
            }
        });

        activity.runOnUiThread(networkTask);

        try {
            return networkTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "isNetworkEnabled call error!", e.getCause());
            return false;
        }
    }

    /**
     * Blocking query on the UI thread; returns false when a check fails or the call throws.
     */
    public boolean aatkitIsFrequencyCapReachedForPlacement(final String placementName) {
        log("isFrequencyCapReachedForPlacement: " + placementName);

        if(!isActivity() || !isAATKit()) {
            return false;
        }

        FutureTask<Boolean> frequencyCapTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AATKit.isFrequencyCapReachedForPlacement(placementsMap.get(placementName));
            }
        });

        activity.runOnUiThread(frequencyCapTask);

        try {
            return frequencyCapTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "isFrequencyCapReachedForPlacement call error!", e.getCause());
            return false;
        }
    }

    /**
     * Runs on the caller's thread without init checks. Unknown names and unsupported gravity codes
     * are ignored.
     */
    public void aatkitSetPlacementContentGravity(final String placementName, final int gravity) {
        log("aatkitSetPlacementContentGravity: " + placementName + " gravity: " + gravity);
        if (placementsMap.containsKey(placementName)) {
            int gravityReal = getGravityFor(gravity);
            if (gravityReal != -1 ) {
                AATKit.setPlacementContentGravity(placementsMap.get(placementName), gravityReal);
            }
        }
    }

    /**
     * Delegate callback that is only logged; nothing is forwarded to Unity.
     */
    @Override
    public void aatkitUnknownBundleId() {
        log("Your application's bundle ID was not recognized by the AddApptr server.");
    }

    /**
     * Forwarded as the string "true" or "false", because UnitySendMessage carries only a string.
     */
    @Override
    public void aatkitObtainedAdRules(boolean obtainedAdRules) {
        log("EventObtainedAdRules: " + obtainedAdRules);
        aatkitEvent("ObtainedAdRules", (obtainedAdRules ? "true" : "false"));
    }

    /**
     * The id is turned back into the name the caller used; an id missing from placementsMap is
     * sent as an empty string.
     */
    @Override
    public void aatkitHaveAd(int placementId) {
        log("EventHaveAd: " + getPlacementNameById(placementId));
        aatkitEvent("OnHaveAd", getPlacementNameById(placementId));
    }

    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
        // VAST ads are not supported
    }

    /**
     * Called when a multi-size banner has loaded. It destroys the previous layout for the
     * placement, remembers the new one, and adds it to the content layout with the stored params,
     * defaulting to bottom-center when none are stored. The params object stays shared with
     * aatkitSetMultiSizePosition, so later changes to it apply to this view.
     */
    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int placementId,
                                                       BannerPlacementLayout bannerPlacementLayout)
    {
        log("EventHaveAdForPlacementWithBannerView: placement=" + getPlacementNameById(placementId)
            + " bannerPlacementLayout " + bannerPlacementLayout.toString());

        BannerPlacementLayout oldBannerPlacementLayout = loadedMultiSizeBanners.get(placementId);

        if (oldBannerPlacementLayout != null) {
            oldBannerPlacementLayout.destroy();
        }

        loadedMultiSizeBanners.put(placementId, bannerPlacementLayout);

        final Window window = activity.getWindow();
        final FrameLayout contentLayout = window.getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams layoutParams = multiSizeLayoutParams.get(placementId);

        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            multiSizeLayoutParams.put(placementId, layoutParams);
        }

        contentLayout.addView(bannerPlacementLayout, layoutParams);

        aatkitEvent("OnHaveAdOnMultiSizeBanner", getPlacementNameById(placementId));
    }

    /**
     * Same name lookup as aatkitHaveAd, sent as OnNoAd.
     */
    @Override
    public void aatkitNoAd(int placementId) {
        log("EventNoAds: " + getPlacementNameById(placementId));
        aatkitEvent("OnNoAd", getPlacementNameById(placementId));

    }

    /**
     * Same name lookup, sent as OnShowingEmpty.
     */
    @Override
    public void aatkitShowingEmpty(int placementId) {
        log("EventShowingEmpty: " + getPlacementNameById(placementId));
        aatkitEvent("OnShowingEmpty", getPlacementNameById(placementId));
    }

    /**
     * Same name lookup, sent as OnUserEarnedIncentive.
     */
    @Override
    public void aatkitUserEarnedIncentive(int placementId) {
        log("EventUserEarnedIncentive: " + getPlacementNameById(placementId));
        aatkitEvent("OnUserEarnedIncentive", getPlacementNameById(placementId));
    }

    /**
     * Same name lookup, sent as OnPauseForAd; aatkitResumeAfterAd below sends OnResumeAfterAd in
     * the same way.
     */
    @Override
    public void aatkitPauseForAd(int placementId) {
        log("EventPauseForAd: " + getPlacementNameById(placementId));
        aatkitEvent("OnPauseForAd", getPlacementNameById(placementId));
    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {
        log("EventResumeAfterAd: " + getPlacementNameById(placementId));
        aatkitEvent("OnResumeAfterAd", getPlacementNameById(placementId));
    }

    /**
     * Stores the consent object that needs a dialog, reapplies the configured languages, and
     * notifies Unity with an empty value. The dialog itself appears only when Unity calls
     * aatkitShowConsentDialogIfNeeded.
     */
    @Override
    public void managedConsentNeedsUserInterface(final ManagedConsent managedConsent) {
        this.managedConsentNeedingUI = managedConsent;

        if (supportedConsentDialogLanguages.size() > 0) {
            this.managedConsentNeedingUI.setSupportedLanguages(supportedConsentDialogLanguages);
        }

        aatkitEvent("OnManagedConsentNeedsUserInterface", "");
    }

    /**
     * Builds a runtime configuration from the JSON on the UI thread and reconfigures the library.
     * Managed consent in the JSON replaces managedConsent, as it does at init. Malformed JSON is
     * logged, and no reconfigure call is made.
     */
    public void aatkitReconfigureUsingConfiguration (final String json) {
        log("aatkitReconfigureUsingConfiguration");

        if (!isActivity() || !isAATKit()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AATKitRuntimeConfiguration config = new AATKitRuntimeConfiguration();
                    JSONObject jsonObject = new JSONObject(json);
                    setRuntimeConfiguration(config, jsonObject);

                    AATKit.reconfigure(config);
                } catch (JSONException e) {
                    Log.e(TAG, "aatkitReconfigureUsingConfiguration call error!", e.getCause());
                }
            }
        });
    }

    /**
     * Posted without waiting. The activity is captured first, so the dialog uses the one that
     * passed the check even if the field is refreshed in the meantime.
     */
    public void aatkitShowConsentDialog() {
        log("aatkitShowConsentDialog");

        if (!isActivity() || !isAATKit()) {
            return;
        }

        final Activity currentActivity = activity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConsentDialog(currentActivity);
            }
        });
    }

    /**
     * Blocking variant: returns whether a pending dialog request was found and presented.
     */
    public boolean aatkitShowConsentDialogIfNeeded() {
        log("showConsentDialogIfNeeded");

        if (!isActivity() || !isAATKit()) {
            return false;
        }

        final Activity currentActivity = activity;

        FutureTask<Boolean> showConsentTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return showConsentDialogIfNeeded(currentActivity);
            }
        });

        activity.runOnUiThread(showConsentTask);

        try {
            return showConsentTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showConsentDialogIfNeeded call error!", e.getCause());
            return false;
        }
    }

    /**
     * Presents the dialog of the consent object created at configuration time on every call. The
     * completion runnable sends OnManagedConsentCompletion. Nothing happens if managed consent was
     * never configured.
     */
    public void showConsentDialog(Activity activity) {
        if (managedConsent != null) {
            managedConsent.presentConsentDialog(activity, new Runnable() {
                @Override
                public void run() {
                    aatkitEvent("OnManagedConsentCompletion", "");
                }
            });
        }
    }

    /**
     * Shows a dialog only for a pending request from the delegate and then clears it, so a second
     * call returns false until the library asks again.
     */
    public boolean showConsentDialogIfNeeded(Activity activity) {
        if (managedConsentNeedingUI != null) {
            managedConsentNeedingUI.presentConsentDialog(activity, new Runnable() {
                @Override
                public void run() {
                    aatkitEvent("OnManagedConsentCompletion", "");
                }
            });

            managedConsentNeedingUI = null;
            return true;
        } else {
            return false;
        }
    }
}
