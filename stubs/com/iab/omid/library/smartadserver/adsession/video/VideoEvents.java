// Stand-in for the Open Measurement SDK (not served by any registry here): a session's video events.
package com.iab.omid.library.smartadserver.adsession.video;

import com.iab.omid.library.smartadserver.adsession.AdSession;

public final class VideoEvents {

    private final AdSession adSession;

    private VideoEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new VideoEvents(adSession);
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        send("loaded " + vastProperties);
    }

    /**
     * Any duration and volume pass here; the OM SDK throws IllegalArgumentException for a duration
     * of zero or less or a volume outside 0 to 1.
     */
    public void start(float duration, float volume) {
        send("start " + duration + " " + volume);
    }

    public void firstQuartile() {
        send("firstQuartile");
    }

    public void midpoint() {
        send("midpoint");
    }

    public void thirdQuartile() {
        send("thirdQuartile");
    }

    public void complete() {
        send("complete");
    }

    public void pause() {
        send("pause");
    }

    public void resume() {
        send("resume");
    }

    public void skipped() {
        send("skipped");
    }

    public void volumeChange(float volume) {
        send("volumeChange " + volume);
    }

    public void playerStateChange(PlayerState playerState) {
        send("playerStateChange " + playerState);
    }

    private void send(String event) {
        adSession.checkRunning();
        adSession.record(event);
    }
}
