package com.taltator.addapptr.consent.tool.consent;

/**
 * Decodes a consent string. Throws when the string is not a valid consent.
 */
public class VendorConsentDecoder {

    public static VendorConsent fromBase64String(String consentString) {
        return new VendorConsent(com.iab.gdpr.consent.VendorConsentDecoder.fromBase64String(consentString));
    }
}
