package com.taltator.addapptr.consent.tool.consent;

/**
 * Encodes a consent as the web-safe base64 consent string
 */
public class VendorConsentEncoder {

    public static String toBase64String(VendorConsent vendorConsent) {
        return com.iab.gdpr.consent.VendorConsentEncoder.toBase64String(vendorConsent.getConsent());
    }
}
