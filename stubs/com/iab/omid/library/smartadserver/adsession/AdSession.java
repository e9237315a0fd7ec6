// Stand-in for the Open Measurement SDK (not served by any registry here): one measured ad.
// Each event that reaches it is written to android.util.Log under the tag "Omid".
package com.iab.omid.library.smartadserver.adsession;

import android.util.Log;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public final class AdSession {

    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private View adView;
    private final Set<View> friendlyObstructions = new HashSet<View>();
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * Unlike the OM SDK, whose createAdSession throws IllegalStateException when Omid has not been
     * activated, this stub builds a session whether or not Omid.activateWithOmidApiVersion was
     * called first.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("AdSession needs a configuration and a context");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        adView = view;
    }

    public void start() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        started = true;
        record("start " + context.kind + " " + context.verificationScriptResources);
    }

    public void finish() {
        if (!started || finished) {
            throw new IllegalStateException("AdSession is not running");
        }
        finished = true;
        adView = null;
        friendlyObstructions.clear();
        record("finish");
    }

    public void addFriendlyObstruction(View view) {
        if (view == null) {
            throw new IllegalArgumentException("Friendly obstruction is null");
        }
        checkRunning();
        friendlyObstructions.add(view);
        record("addFriendlyObstruction " + friendlyObstructions.size());
    }

    public void removeFriendlyObstruction(View view) {
        if (view == null) {
            throw new IllegalArgumentException("Friendly obstruction is null");
        }
        checkRunning();
        friendlyObstructions.remove(view);
        record("removeFriendlyObstruction " + friendlyObstructions.size());
    }

    public void checkRunning() {
        if (!started || finished) {
            throw new IllegalStateException("AdSession is not running");
        }
    }

    public void record(String event) {
        Log.i("Omid", event);
    }
}
