// Stand-in for the Open Measurement SDK (not served by any registry here): the video player's size.
package com.iab.omid.library.smartadserver.adsession.video;

public enum PlayerState {
    MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN
}
