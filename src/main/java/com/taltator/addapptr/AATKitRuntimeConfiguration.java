/*
 * A plain holder of four settings with getters and setters. Left unchanged, consent counts as
 * required, the simple consent is UNKNOWN, geolocation is off and no detailed consent is set.
 */
package com.taltator.addapptr;

/**
 * The settings that may change while AATKit runs: handed to init, and again to reconfigure.
 */
public class AATKitRuntimeConfiguration {

    private boolean useGeoLocation;
    private boolean consentRequired = true;
    private AATKit.Consent simpleConsent = AATKit.Consent.UNKNOWN;
    /**
     * Null unless set. When set, consent answers come from it instead of the simple consent.
     */
    private DetailedConsent detailedConsent;

    public boolean isUseGeoLocation() {
        return useGeoLocation;
    }

    public void setUseGeoLocation(boolean useGeoLocation) {
        this.useGeoLocation = useGeoLocation;
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public void setConsentRequired(boolean consentRequired) {
        this.consentRequired = consentRequired;
    }

    public AATKit.Consent getSimpleConsent() {
        return simpleConsent;
    }

    public void setSimpleConsent(AATKit.Consent simpleConsent) {
        this.simpleConsent = simpleConsent;
    }

    public DetailedConsent getDetailedConsent() {
        return detailedConsent;
    }

    public void setDetailedConsent(DetailedConsent detailedConsent) {
        this.detailedConsent = detailedConsent;
    }
}
