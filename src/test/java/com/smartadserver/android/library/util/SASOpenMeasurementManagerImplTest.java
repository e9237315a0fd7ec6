/*
 * Exercises SASOpenMeasurementManagerImpl under Robolectric and reads its effects from logs: Open
 * Measurement calls appear under the tag Omid, remote-log records under SASRemoteLoggerManager,
 * and the manager's own messages under its class name. initialize activates the manager only once
 * the main looper runs, so the helpers idle the looper before starting sessions or reading logs.
 * The tests cover the singleton lookup, session reuse per view, filtering of verification entries,
 * native and HTML contexts, the order of session events, a slow script download, and script
 * injection into ad HTML.
 */
package com.smartadserver.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.taltator.addapptr.FakeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SASOpenMeasurementManagerImplTest {

    private Context context;
    private SASOpenMeasurementManagerImpl manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = new SASOpenMeasurementManagerImpl();
        // Each test reads logs cumulatively, so they start empty here.
        ShadowLog.clear();
    }

    /**
     * Builds one verification entry with the three keys the manager reads. A null value is stored
     * as null, which lets tests cover missing parameters.
     */
    private static HashMap<String, String> verification(String vendor, String url, String parameters) {
        HashMap<String, String> map = new HashMap<>();
        map.put(SASOpenMeasurementManager.OM_SDK_VENDOR_KEY, vendor);
        map.put(SASOpenMeasurementManager.OM_SDK_JS_RESOURCE_URL_KEY, url);
        map.put(SASOpenMeasurementManager.OM_SDK_VERIFICATION_PARAMETERS_KEY, parameters);
        return map;
    }

    /**
     * Idles the main looper first so posted work has logged before reading. It does not clear
     * ShadowLog, so repeated calls return every message so far.
     */
    private static List<String> logged(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The idle between initialize and startSession is needed: without it, activation is still
     * pending and startSession returns null.
     */
    private SASOpenMeasurementManager.AdViewSession startedSession(View view, List<HashMap<String, String>> verifications) {
        manager.initialize(context);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.startSession(view, verifications);
    }

    @Test
    public void getInstanceFindsTheImplementationAndInitializeActivatesOnTheMainLooper() {
        SASOpenMeasurementManager instance = SASOpenMeasurementManager.getInstance();
        assertTrue(instance instanceof SASOpenMeasurementManagerImpl);
        assertSame(instance, SASOpenMeasurementManager.getInstance());

        View view = new View(context);
        manager.initialize(context);
        // Activation is posted, so right after initialize the manager still acts uninitialized.
        assertNull("activation waits for the main looper", manager.startSession(view, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(manager.startSession(view, null));
    }

    @Test
    public void nativeSessionKeepsValidVerificationsAndLogsTheOMRecord() {
        View view = new View(context);
        // The expected log keeps A with all three fields, D as its URL alone since its vendor is
        // empty, and E without parameters since they are empty. It drops B with its invalid URL
        // and C, which has a vendor but null parameters.
        List<HashMap<String, String>> verifications = Arrays.asList(
                verification("vendorA", "https://a.example/verify.js", "p=1"),
                verification("vendorB", "not a url", "p=2"),
                verification("vendorC", "https://c.example/verify.js", null),
                verification("", "https://d.example/verify.js", null),
                verification("vendorE", "https://e.example/verify.js", ""));

        SASOpenMeasurementManager.AdViewSession session = startedSession(view, verifications);

        assertNotNull(session);
        assertSame(session, manager.getSession(view));
        // A second start for the same view returns the existing session and ignores the new
        // verification list.
        assertSame(session, manager.startSession(view, null));
        assertEquals(Arrays.asList("start native [vendorA https://a.example/verify.js p=1, "
                + "https://d.example/verify.js, vendorE https://e.example/verify.js]"), logged("Omid"));
        List<String> records = logged("SASRemoteLoggerManager");
        // Starting a native session sends exactly one remote record, at info level and tagged with
        // the native implementation type.
        assertEquals(1, records.size());
        assertTrue(records.get(0), records.get(0).contains("\"level\":\"info\""));
        assertTrue(records.get(0), records.get(0).contains("\"implementationType\":\"native\""));
    }

    @Test
    public void aSlowScriptDownloadDoesNotHoldUpTheMainThread() throws Exception {
        // The script response is delayed by 3000 ms. After 300 ms, a new session must still start
        // within 1500 ms, so the download cannot block startSession on the calling thread.
        FakeServer.serveSlowly(SASOpenMeasurementManagerImpl.OM_LIBRARY_SCRIPT_URL, "omsdk", 3000);
        startedSession(new View(context), null);
        Thread.sleep(300);
        long start = System.currentTimeMillis();
        assertNotNull(manager.startSession(new View(context), null));
        assertTrue(System.currentTimeMillis() - start < 1500);
        FakeServer.reset();
    }

    @Test
    public void webViewSessionUsesTheHtmlContext() {
        // A WebView gets the HTML context, and with no verifications the list logs as empty.
        assertNotNull(startedSession(new WebView(context), null));
        assertEquals(Arrays.asList("start html []"), logged("Omid"));
    }

    @Test
    public void sessionEventsReachTheSdkUntilTheSessionStops() {
        View view = new View(context);
        View obstruction = new View(context);
        SASOpenMeasurementManager.AdViewSession session = startedSession(view, null);
        // Clears the activation logs so only the events below are counted.
        ShadowLog.clear();

        session.onImpression();
        session.onVideoAdLoaded(5f, true);
        session.onVideoStart(30f, 1f);
        session.onVideoFirstQuartile();
        session.onVideoMidPoint();
        session.onVideoThirdQuartile();
        session.onVideoPaused();
        session.onVideoResumed();
        session.onVolumeChange(0.5f);
        session.onVideoFullScreen(true);
        session.onVideoSkipped();
        session.onVideoComplete();
        session.addFriendlyObstruction(obstruction);
        session.removeFriendlyObstruction(obstruction);
        session.stopSession();

        // The obstruction entries come first although they were called last. Only after logged()
        // idles the looper do the other entries appear, in call order, ending with finish from
        // stopSession.
        assertEquals(Arrays.asList("addFriendlyObstruction 1", "removeFriendlyObstruction 0",
                "impressionOccurred", "loaded skipOffset=5.0 autoPlay=true position=STANDALONE",
                "start 30.0 1.0", "firstQuartile", "midpoint", "thirdQuartile", "pause", "resume",
                "volumeChange 0.5", "playerStateChange FULLSCREEN", "skipped", "complete", "finish"),
                logged("Omid"));
        // Stopping removes the session from the manager's per-view lookup.
        assertNull(manager.getSession(view));

        // events on a finished session are refused by the SDK and only logged
        session.onImpression();
        session.onVideoPaused();
        // Still 15: calls after finish add nothing under Omid. The refusal appears only in the
        // manager's own log.
        assertEquals(15, logged("Omid").size());
        List<String> managerLog = logged(SASOpenMeasurementManagerImpl.class.getSimpleName());
        assertTrue(managerLog.get(managerLog.size() - 1).startsWith("Can not notify Open Measurement SDK of impression"));
    }

    @Test
    public void sessionBeforeInitializeIsNull() {
        // Without initialize, no session is created even for a valid view.
        assertNull(manager.startSession(new View(context), null));
    }

    @Test
    public void injectJavascriptTagAddsTheScriptOnce() {
        String tag = "<script src=\"" + SASOpenMeasurementManagerImpl.OM_LIBRARY_SCRIPT_URL + "\"></script>";
        String html = "<html><head><title>ad</title></head><body></body></html>";
        String injected = manager.injectJavascriptTag(html);

        // The tag goes just before the closing head tag.
        assertEquals("<html><head><title>ad</title>" + tag + "</head><body></body></html>", injected);
        // Running the injection again on its own output changes nothing, so the script is never
        // added twice.
        assertEquals(injected, manager.injectJavascriptTag(injected));
        assertEquals("<div>no head</div>", manager.injectJavascriptTag("<div>no head</div>"));
        // HTML without a head is returned unchanged, and when there are two heads only the first
        // gets the tag.
        assertEquals("<head>" + tag + "</head><head></head>", manager.injectJavascriptTag("<head></head><head></head>"));
    }
}
