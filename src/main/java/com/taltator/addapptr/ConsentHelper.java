package com.taltator.addapptr;

/**
 * Holds the consent settings handed over by init and reconfigure and answers the adapters' consent
 * questions from them.
 */
public class ConsentHelper {

    private static boolean consentRequired = true;
    private static AATKit.Consent simpleConsent = AATKit.Consent.UNKNOWN;

    public static synchronized void configure(boolean consentRequired, AATKit.Consent simpleConsent) {
        ConsentHelper.consentRequired = consentRequired;
        ConsentHelper.simpleConsent = simpleConsent;
    }

    public static synchronized boolean isConsentRequired() {
        return consentRequired;
    }

    public static synchronized AATKit.Consent getConsentForNetwork(AdNetwork network) {
        return simpleConsent;
    }

    /**
     * Returns the IAB consent string, or null when only a simple consent is set.
     */
    public static synchronized String getConsentString() {
        return null;
    }
}
