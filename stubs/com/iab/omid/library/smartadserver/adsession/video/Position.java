// Stand-in for the Open Measurement SDK (not served by any registry here): where a video ad plays.
package com.iab.omid.library.smartadserver.adsession.video;

public enum Position {
    PREROLL, MIDROLL, POSTROLL, STANDALONE
}
