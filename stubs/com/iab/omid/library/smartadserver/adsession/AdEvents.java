// Stand-in for the Open Measurement SDK (not served by any registry here): a session's ad events.
package com.iab.omid.library.smartadserver.adsession;

public final class AdEvents {

    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        adSession.checkRunning();
        adSession.record("impressionOccurred");
    }
}
