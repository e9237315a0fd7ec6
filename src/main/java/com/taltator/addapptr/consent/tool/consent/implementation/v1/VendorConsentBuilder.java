/*
 * Fluent wrapper over the IAB version 1 consent builder. Each with-method forwards its value to
 * one inner builder and returns this, so calls chain, and build() wraps the library result in this
 * package's VendorConsent. The two timestamp setters convert epoch milliseconds to Instant before
 * forwarding: 1500 becomes the Instant 1.5 seconds after the epoch.
 */
package com.taltator.addapptr.consent.tool.consent.implementation.v1;

import com.taltator.addapptr.consent.tool.consent.VendorConsent;

import java.time.Instant;
import java.util.Set;

/**
 * Builds a version 1 consent; timestamps are epoch milliseconds.
 */
public class VendorConsentBuilder {

    /**
     * One inner builder per wrapper, so every setter call adds to the same state that build()
     * later reads.
     */
    private final com.iab.gdpr.consent.implementation.v1.VendorConsentBuilder builder =
            new com.iab.gdpr.consent.implementation.v1.VendorConsentBuilder();

    public VendorConsentBuilder withConsentRecordCreatedOn(long timestamp) {
        // Instant.ofEpochMilli keeps millisecond precision, so the value can round-trip through
        // getConsentRecordCreated unchanged.
        builder.withConsentRecordCreatedOn(Instant.ofEpochMilli(timestamp));
        return this;
    }

    public VendorConsentBuilder withConsentRecordLastUpdatedOn(long timestamp) {
        builder.withConsentRecordLastUpdatedOn(Instant.ofEpochMilli(timestamp));
        return this;
    }

    public VendorConsentBuilder withCmpID(int cmpId) {
        builder.withCmpID(cmpId);
        return this;
    }

    public VendorConsentBuilder withCmpVersion(int cmpVersion) {
        builder.withCmpVersion(cmpVersion);
        return this;
    }

    public VendorConsentBuilder withConsentScreenID(int consentScreenId) {
        builder.withConsentScreenID(consentScreenId);
        return this;
    }

    public VendorConsentBuilder withConsentLanguage(String consentLanguage) {
        builder.withConsentLanguage(consentLanguage);
        return this;
    }

    public VendorConsentBuilder withVendorListVersion(int vendorListVersion) {
        builder.withVendorListVersion(vendorListVersion);
        return this;
    }

    public VendorConsentBuilder withAllowedPurposeIds(Set<Integer> purposeIds) {
        builder.withAllowedPurposeIds(purposeIds);
        return this;
    }

    public VendorConsentBuilder withMaxVendorId(int maxVendorId) {
        builder.withMaxVendorId(maxVendorId);
        return this;
    }

    public VendorConsentBuilder withVendorEncodingType(int vendorEncodingType) {
        builder.withVendorEncodingType(vendorEncodingType);
        return this;
    }

    /**
     * The vendor ids are passed through as given. The wrapper does not check them against the
     * maximum vendor id or the encoding type set above.
     */
    public VendorConsentBuilder withBitField(Set<Integer> vendorIds) {
        builder.withBitField(vendorIds);
        return this;
    }

    /**
     * Nothing here catches exceptions, so anything the library builder throws for incomplete or
     * inconsistent fields reaches the caller unchanged.
     */
    public VendorConsent build() {
        return new VendorConsent(builder.build());
    }
}
