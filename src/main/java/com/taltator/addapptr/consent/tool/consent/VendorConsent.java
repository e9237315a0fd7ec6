/*
 * Wraps the IAB library consent and converts its Instant creation time to epoch milliseconds. The
 * getter is package-private so the encoder in this package can reach the wrapped object, while
 * other callers see only purposes, the creation time and the raw bytes.
 */
package com.taltator.addapptr.consent.tool.consent;

/**
 * A decoded or built IAB consent, with timestamps in epoch milliseconds
 */
public class VendorConsent {

    private final com.iab.gdpr.consent.VendorConsent consent;

    public VendorConsent(com.iab.gdpr.consent.VendorConsent consent) {
        this.consent = consent;
    }

    com.iab.gdpr.consent.VendorConsent getConsent() {
        return consent;
    }

    public boolean isPurposeAllowed(int purposeId) {
        return consent.isPurposeAllowed(purposeId);
    }

    public long getConsentRecordCreated() {
        return consent.getConsentRecordCreated().toEpochMilli();
    }

    public byte[] toByteArray() {
        return consent.toByteArray();
    }
}
