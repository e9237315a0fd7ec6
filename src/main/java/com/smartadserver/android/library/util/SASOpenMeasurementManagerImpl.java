/*
 * Connects the library's ad views to the Open Measurement SDK. initialize activates the SDK on the
 * main thread and creates the partner. startSession then builds one AdViewSessionImpl per ad view,
 * stores it in a synchronized map keyed by the view, and returns it. Session creation and most
 * event callbacks run on the main looper, and a startSession call from another thread blocks until
 * the posted creation finishes. The measurement library script is downloaded into a static field
 * shared by all instances, and native sessions pass it to their context, while web views can have
 * the script tag inserted into their HTML by injectJavascriptTag.
 */
package com.smartadserver.android.library.util;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.smartadserver.Omid;
import com.iab.omid.library.smartadserver.adsession.AdEvents;
import com.iab.omid.library.smartadserver.adsession.AdSession;
import com.iab.omid.library.smartadserver.adsession.AdSessionConfiguration;
import com.iab.omid.library.smartadserver.adsession.AdSessionContext;
import com.iab.omid.library.smartadserver.adsession.Owner;
import com.iab.omid.library.smartadserver.adsession.Partner;
import com.iab.omid.library.smartadserver.adsession.VerificationScriptResource;
import com.iab.omid.library.smartadserver.adsession.video.PlayerState;
import com.iab.omid.library.smartadserver.adsession.video.Position;
import com.iab.omid.library.smartadserver.adsession.video.VastProperties;
import com.iab.omid.library.smartadserver.adsession.video.VideoEvents;
import com.smartadserver.android.coresdk.util.SCSFileUtil;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.components.remotelogger.node.SASLogOpenMeasurementNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the OpenMeasurement API
 */
public class SASOpenMeasurementManagerImpl extends SASOpenMeasurementManager {

    private static final String TAG = SASOpenMeasurementManagerImpl.class.getSimpleName();
    /**
     * Passed together with the library version when the partner is created, which happens only
     * after a successful activation.
     */
    private static final String OM_PARTNER_NAME = "Smartadserver";

    /**
     * Public so callers can reference the script; injectJavascriptTag searches the HTML for this
     * exact string so that it never inserts a second tag.
     */
    public static final String OM_LIBRARY_SCRIPT_URL = "https://ns.sascdn.com/js/omsdk/1.2.15/omsdk-v1.js";

    // OM SDK library script content, as it must be injected before each web view page details
    private static String OMLibraryScriptContent = null;

    /**
     * Sends the OM info and OM API error records produced in startSession.
     */
    private SASRemoteLoggerManager remoteLoggerManager = new SASRemoteLoggerManager(false);

    /**
     * the OM SDK partner for the app
     */
    private Partner partner = null;

    /**
     * true if OM SDK has been activated
     */
    private boolean activated = false;

    /**
     * list of active adViews sessions (one session per AdView)
     */
    Map<View, AdViewSessionImpl> adViewSessionMap = Collections.synchronizedMap(new HashMap<View, AdViewSessionImpl>());

    /**
     * Returns the content of the OM script library.
     * When called from the main thread, the script is fetched in the background and null may be returned until it is available.
     */
    private synchronized String getOMLibraryScriptContent() {
        // A fetch starts only while nothing is cached; once the static field is set, later calls
        // return it directly. If a fetch leaves it null, the next call starts another one.
        if (OMLibraryScriptContent == null) {
            Runnable getJSRunnable = new Runnable() {
                @Override
                public void run() {
                    URL omLibraryScriptURL;
                    try {
                        omLibraryScriptURL = new URL(OM_LIBRARY_SCRIPT_URL);
                        // Only the assignment takes the manager's monitor, the same lock held by
                        // the synchronized getter, so the download never holds the getter up.
                        // While the synchronous path runs, the getter still holds that lock and
                        // re-enters it.
                        String content = SCSFileUtil.getFileContentsFromURL(omLibraryScriptURL);
                        synchronized (SASOpenMeasurementManagerImpl.this) {
                            OMLibraryScriptContent = content;
                        }
                    } catch (MalformedURLException e) {
                        // as OM_LIBRARY_SCRIPT_URL is always a valid url, we can safely ignore any exception here
                    }
                }
            };

            // On the main thread the download moves to a new thread, and this call returns the
            // still-null field at once. On any other thread the download runs inline, so the same
            // call returns its result.
            if (isMainThread()) {
                Thread t = new Thread(getJSRunnable);
                t.start();
            } else {
                // run directly on the current thread
                getJSRunnable.run();
            }
        }
        return OMLibraryScriptContent;
    }

    /**
     * Compares the calling thread's looper with the main looper; a thread with no looper gets null
     * and so counts as not main.
     */
    private boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Returns null when no session is registered for the view, which includes a view whose session
     * stopSession has removed.
     */
    @Override
    public AdViewSession getSession(View view) {
        return adViewSessionMap.get(view);
    }

    @Override
    public void initialize(final Context context) {
        // Activation is posted to the main looper, so activated stays false until that runnable
        // has run, and any startSession call made before then returns null.
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Activates with the SDK's own version. The partner is created only when
                    // activation succeeds, so the activated check in startSession guarantees a
                    // partner exists.
                    activated = Omid.activateWithOmidApiVersion(Omid.getVersion(), context);
                    if (activated) {
                        partner = Partner.createPartner(OM_PARTNER_NAME, SASLibraryInfo.getSharedInstance().getVersion());
                    }
                } catch (IllegalArgumentException exception) {
                    // An invalid argument is only logged; activated stays false, so every later
                    // startSession returns null.
                    SCSLog.getSharedInstance().logDebug(TAG, "Can not activate Open Measurement SDK : " + exception.getMessage());
                }
            }
        });
    }

    @Override
    public String injectJavascriptTag(String html) {
        // Example: for html "<head></head><body>" the first "</head>" becomes the script tag
        // followed by "</head>". HTML that already contains the URL, or has no "</head>", comes
        // back unchanged.
        String returnString = html;
        if (!html.contains(OM_LIBRARY_SCRIPT_URL)) {
            // replaceFirst treats "</head>" as a regex, but it has no special characters, so it
            // matches literally and only the first closing head tag changes.
            returnString = html.replaceFirst("</head>", new StringBuilder().append("<script src=\"").append(OM_LIBRARY_SCRIPT_URL).append("\"></script>").append("</head>").toString());
        }

        return returnString;
    }

    @Override
    public AdViewSession startSession(final View adView, final List<HashMap<String, String>> adVerifications) {
        if (!activated) {
            return null;
        }

        // the following must be called to start fetching the script OM content
        getOMLibraryScriptContent();

        // An existing session is returned as is, so repeated calls for one view share a single
        // session and the verification list passed later is ignored.
        AdViewSession session = getSession(adView);
        if (session == null) {
            // no current session for the view, create one
            Runnable videoRunnable = new Runnable() {
                @Override
                public void run() {
                    // select a random ad verification element if there are some
                    HashMap<String, String> adVerificationDictionary = null;
                    // A null or empty list leaves the dictionary null. The session is still
                    // created, but no info record is logged, and an error record gets null vendor
                    // and URL.
                    if (adVerifications != null && adVerifications.size() > 0) {
                        // Example: with 3 entries, Math.random() times 3 lies in [0, 3), and the
                        // int cast yields index 0, 1 or 2 with equal chance.
                        adVerificationDictionary = adVerifications.get((int) (Math.random() * adVerifications.size()));
                    }

                    // The implementation type is derived from the view, for both the info and the
                    // error record.
                    SASLogOpenMeasurementNode.ImplementationType implementationType = adView instanceof WebView ? SASLogOpenMeasurementNode.ImplementationType.WEBVIEW : SASLogOpenMeasurementNode.ImplementationType.NATIVE;
                    try {
                        // The session reaches the map only if the constructor returns. If the
                        // constructor throws, nothing is stored and the final getSession returns
                        // null.
                        AdViewSessionImpl adViewSession = new AdViewSessionImpl(partner, adView, adVerifications);
                        adViewSessionMap.put(adView, adViewSession);
                        SCSLog.getSharedInstance().logDebug(TAG, "Start session for Open Measurement SDK");
                        if (adVerificationDictionary != null) {
                            // Logged only on success, and only for the one randomly picked
                            // verification, not for every entry.
                            remoteLoggerManager.logOMInfo(adVerificationDictionary.get("vendor"), adVerificationDictionary.get("javascriptResourceUrl"), implementationType);
                        }
                    } catch (IllegalArgumentException exception) {
                        SCSLog.getSharedInstance().logDebug(TAG, "Can start session for Open Measurement SDK : " + exception.getMessage());
                        if (adVerificationDictionary != null) {
                            remoteLoggerManager.logOMAPIError(exception, adVerificationDictionary.get("vendor"), adVerificationDictionary.get("javascriptResourceUrl"), implementationType);
                        } else {
                            remoteLoggerManager.logOMAPIError(exception, null, null, implementationType);
                        }
                    }

                    // Wakes the thread waiting on this runnable in startSession. It comes after
                    // the try and catch, so the waiter is released on failure too; on the
                    // main-thread path nobody waits and the notify does nothing.
                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            // In both branches the session is built on the main thread: inline here, or through
            // the post below.
            if (isMainThread()) {
                // run directly without waiting
                videoRunnable.run();
            } else {
                // wait for Runnable execution completion, so that the session exists before returning it
                synchronized (videoRunnable) {
                    SCSUtil.getMainLooperHandler().post(videoRunnable);
                    try {
                        // Blocks until the posted runnable calls notify on itself. Posting happens
                        // while holding the runnable's monitor, so the notify in run cannot fire
                        // before wait starts and be missed. If the thread is interrupted, the code
                        // keeps the interrupt, falls through and getSession may still return null.
                        videoRunnable.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        // Reads the map again, so this returns the session stored by the runnable, or null if
        // creation failed or the wait was interrupted first.
        return getSession(adView);
    }

    /**
     * Implementation of the {@link AdViewSession} interface.
     * One instance per ad view
     */
    private class AdViewSessionImpl implements SASOpenMeasurementManager.AdViewSession {

        // the view linked to the session
        View adView;

        // OM SDk fields
        AdSessionConfiguration adSessionConfiguration;
        AdSessionContext adSessionContext;
        /**
         * The finish runnable posted by stopSession sets this to null.
         */
        AdSession currentAdSession;
        /**
         * Created only for a view that is not a WebView; it stays null for web view sessions, and
         * onVideoFullScreen checks for that.
         */
        VideoEvents currentVideoEvents;

        // the list of OM SDK  VerificationScriptResource, used to setup the session
        List<VerificationScriptResource> adVerificationScriptResources;

        /**
         * constructor
         */
        public AdViewSessionImpl(Partner partner, View adView, List<HashMap<String, String>> adVerifications) throws IllegalArgumentException {
            // Builds the verification resources, then a context and configuration for the view
            // type, and finally creates and starts the SDK session. An IllegalArgumentException
            // from these SDK calls propagates to startSession, which logs it.
            this.adView = adView;

            // prepare the VerificationScriptResource list from the keys of each ad verification Map
            adVerificationScriptResources = new ArrayList<VerificationScriptResource>();
            if (adVerifications != null && adVerifications.size() > 0) {
                for (HashMap<String, String> adVerification : adVerifications) {
                    try {
                        String verificationParameters = adVerification.get("verificationParameters");
                        String vendorKey = adVerification.get("vendor");
                        // A missing or malformed URL throws here. Any exception in this body,
                        // including a null parameters value reaching the length check below, drops
                        // only this entry.
                        URL url = new URL(adVerification.get("javascriptResourceUrl"));

                        VerificationScriptResource verificationScriptResource = null;
                        // A non-null zero-length vendor selects the URL-only factory. Otherwise,
                        // non-empty parameters select the vendor, URL and parameters factory, and
                        // everything else uses vendor and URL.
                        if (vendorKey != null && vendorKey.length() == 0) {
                            verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                        } else if (verificationParameters.length() > 0) {
                            verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, verificationParameters);
                        } else {
                            verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendorKey, url);
                        }
                        adVerificationScriptResources.add(verificationScriptResource);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // can not add VerificationScriptResource, but go on with the other ones
                    }
                }
            }

            // A WebView gets an HTML context built from the view itself; any other view gets a
            // native context with the library script and the verification resources.
            if (adView instanceof WebView) { // HTML format follows OM SDK recipe
                adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, (WebView) adView, "");
                // Only the impression owner is set here; the native branch also names a video
                // events owner, to go with the VideoEvents it creates.
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false);
                // create AdSession
                currentAdSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
            } else { // native video format
                // This runs on the main thread, so if the download that startSession started has
                // not finished, the script content is null and another fetch begins.
                adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, getOMLibraryScriptContent(), adVerificationScriptResources, "");
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, Owner.NATIVE, false);
                // create AdSession
                currentAdSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                currentVideoEvents = VideoEvents.createVideoEvents(currentAdSession);
            }
            // register adView and start AdSession
            currentAdSession.registerAdView(adView);
            currentAdSession.start();
        }

        /**
         * Unlike the event callbacks, this runs on the caller's thread instead of being posted;
         * SDK errors are only logged.
         */
        @Override
        public void addFriendlyObstruction(View view) {
            try {
                currentAdSession.addFriendlyObstruction(view);
            } catch (IllegalArgumentException | IllegalStateException e) {
                SCSLog.getSharedInstance().logDebug(TAG, "Can not add Open Measurement SDK friendly obstruction: " + e.getMessage());
            }
        }

        @Override
        public void onImpression() {
            // Posted to the main looper, so the impression reaches the SDK after this returns;
            // each call creates a new AdEvents on the current session.
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // notify OM AdSession of the impression
                        AdEvents adEvents = AdEvents.createAdEvents(currentAdSession);
                        adEvents.impressionOccurred();
                        SCSLog.getSharedInstance().logDebug(TAG, "trigger impression for Open Measurement SDK");
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        SCSLog.getSharedInstance().logDebug(TAG, "Can not notify Open Measurement SDK of impression: " + e.getMessage());
                    }
                }
            });
        }

        @Override
        public void onVideoAdLoaded(final float skipOffset, final boolean isAutoplay) {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skip offset and autoplay come from the caller, while the position is
                        // always standalone.
                        VastProperties vastProperties = VastProperties.createVastPropertiesForSkippableVideo(skipOffset, isAutoplay, Position.STANDALONE);
                        currentVideoEvents.loaded(vastProperties);
                        SCSLog.getSharedInstance().logDebug(TAG, "trigger onVideoAdLoaded for Open Measurement SDK");
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        SCSLog.getSharedInstance().logDebug(TAG, "Can not notify Open Measurement SDK of impression: " + e.getMessage());
                    }
                }
            });
        }

        @Override
        public void onVideoComplete() {
            // Like the other video callbacks, this is posted to the main looper and goes through
            // currentVideoEvents; an IllegalStateException from the SDK is printed and dropped.
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentVideoEvents.complete();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVideoFirstQuartile() {
            // Progress events keep the order in which they were posted, because the main looper
            // handler runs posts in sequence.
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentVideoEvents.firstQuartile();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVideoFullScreen(final boolean fullscreen) {
            // The check runs before posting, so a web view session, which has no video events,
            // posts nothing.
            if (currentVideoEvents != null) {
                SCSUtil.getMainLooperHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // true maps to FULLSCREEN and false to NORMAL.
                            PlayerState newState = fullscreen ? PlayerState.FULLSCREEN : PlayerState.NORMAL;
                            currentVideoEvents.playerStateChange(newState);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onVideoMidPoint() {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentVideoEvents.midpoint();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVideoPaused() {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentVideoEvents.pause();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVideoResumed() {
            // Pause and resume share the same queue as the other events, so they reach the SDK in
            // the order the player called them.
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentVideoEvents.resume();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVideoSkipped() {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentVideoEvents.skipped();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVideoStart(final float duration, final float volume) {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Duration and volume are passed unchanged to the SDK, which signals a
                        // wrong session state with IllegalStateException.
                        currentVideoEvents.start(duration, volume);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVideoThirdQuartile() {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentVideoEvents.thirdQuartile();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onVolumeChange(final float volume) {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The volume is forwarded as given; no range check is done here.
                        currentVideoEvents.volumeChange(volume);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void removeFriendlyObstruction(View view) {
            // Like addFriendlyObstruction, this runs directly on the calling thread, and SDK
            // errors are only logged.
            try {
                currentAdSession.removeFriendlyObstruction(view);
            } catch (IllegalArgumentException | IllegalStateException e) {
                SCSLog.getSharedInstance().logDebug(TAG, "Can not remove Open Measurement SDK friendly obstruction: " + e.getMessage());
            }
        }

        @Override
        public void stopSession() {
            // Removing the entry first makes getSession return null at once, so a new startSession
            // for the same view builds a fresh session even before the finish runs.
            adViewSessionMap.remove(adView);

            // stop adSession
            if (currentAdSession != null) {
                // The null check runs on the calling thread; the finish itself runs later on the
                // main looper.
                SCSUtil.getMainLooperHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        currentAdSession.finish();
                        // Clearing the field stops a later stopSession from posting another
                        // finish, once this runnable has run.
                        currentAdSession = null;
                    }
                });
            }
            try {
                // Blocks the caller for 100 ms without waiting on the posted finish. Called on the
                // main thread, the finish can only run after this method returns.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
