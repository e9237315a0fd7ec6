package com.taltator.addapptr;

import android.content.Context;

/**
 * Holds the consent settings handed over by init and reconfigure and answers the adapters' consent
 * questions from them: from the detailed consent when one is set, else from the simple consent.
 */
public class ConsentHelper {

    private static Context context;
    private static boolean consentRequired = true;
    private static AATKit.Consent simpleConsent = AATKit.Consent.UNKNOWN;
    private static DetailedConsent detailedConsent;

    public static void configure(Context context, boolean consentRequired, AATKit.Consent simpleConsent, DetailedConsent detailedConsent) {
        synchronized (ConsentHelper.class) {
            ConsentHelper.context = context.getApplicationContext();
            ConsentHelper.consentRequired = consentRequired;
            ConsentHelper.simpleConsent = simpleConsent;
            ConsentHelper.detailedConsent = detailedConsent;
        }
        if (detailedConsent != null) {
            detailedConsent.onConfigured(ConsentHelper.context);
        }
    }

    public static synchronized boolean isConsentRequired() {
        return consentRequired;
    }

    public static synchronized AATKit.Consent getConsentForNetwork(AdNetwork network) {
        if (detailedConsent != null) {
            return detailedConsent.getConsentForNetwork(context, network);
        }
        return simpleConsent;
    }

    /**
     * Returns the IAB consent string, or null when only a simple consent is set.
     */
    public static synchronized String getConsentString() {
        if (detailedConsent != null) {
            return detailedConsent.getConsentString(context);
        }
        return null;
    }
}
