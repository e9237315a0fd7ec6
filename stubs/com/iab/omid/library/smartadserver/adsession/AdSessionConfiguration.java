// Stand-in for the Open Measurement SDK (not served by any registry here): who owns which events.
package com.iab.omid.library.smartadserver.adsession;

public final class AdSessionConfiguration {

    final Owner impressionOwner;
    final Owner videoEventsOwner;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
    }

    /**
     * isolateVerificationScripts is dropped here, while the OM SDK keeps it in the configuration.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner == null ? Owner.NONE : videoEventsOwner);
    }
}
