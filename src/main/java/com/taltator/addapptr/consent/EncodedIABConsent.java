/*
 * Builds an encoded consent record from the user's current choices. Only enabled IAB purposes and
 * enabled vendors are collected as ids. These ids go to VendorConsentBuilder together with the
 * screen id, language, vendor list version and timestamps. The result is kept in three forms: the
 * Base64 string from VendorConsentEncoder and two strings of '0' and '1' characters cut from the
 * record's bits at fixed positions.
 */
package com.taltator.addapptr.consent;

import android.util.Log;

import com.taltator.addapptr.consent.tool.consent.VendorConsent;
import com.taltator.addapptr.consent.tool.consent.VendorConsentEncoder;
import com.taltator.addapptr.consent.tool.consent.implementation.v1.VendorConsentBuilder;
import com.taltator.addapptr.module.Logger;

import java.util.HashSet;
import java.util.Set;

public class EncodedIABConsent {

    private static final int CMP_ID = 127;
    private static final int CMP_VERSION = 12;
    private final String encodedConsentString;
    private final String parsedVendors;
    private final String parsedPurposes;

    public EncodedIABConsent(int consentScreenId, IABVendorlistProvider.IABConsentData consentData) {
        long now = System.currentTimeMillis();
        long consentCreatedTimestamp = consentData.getConsentCreatedOn();
        // A missing or non-positive creation time, such as 0, falls back to now, so created and
        // last-updated are equal for a first consent.
        if (consentCreatedTimestamp <= 0) {
            consentCreatedTimestamp = now;
        }

        Set<Integer> purposeIds = new HashSet<>();
        for (Purpose purpose : consentData.getPurposes()) {
            if (purpose.isIAB() && purpose.isEnabled()) {
                purposeIds.add(purpose.getId());
            }
        }
        Set<Integer> vendorsIds = new HashSet<>();
        for (IABVendor vendor : consentData.getVendors()) {
            if (vendor.isEnabled()) {
                vendorsIds.add(vendor.getId());
            }
        }
        VendorConsent vendorConsent = new VendorConsentBuilder()
                .withConsentRecordCreatedOn(consentCreatedTimestamp)
                .withConsentRecordLastUpdatedOn(now) // updating the timestamp since consent updated
                .withCmpID(CMP_ID)
                .withCmpVersion(CMP_VERSION)
                .withConsentScreenID(consentScreenId)
                .withConsentLanguage(consentData.getConsentLanguage())
                .withVendorListVersion(consentData.getVendorListVersion())
                .withAllowedPurposeIds(purposeIds)
                .withMaxVendorId(consentData.getMaxVendorId())
                .withVendorEncodingType(0) // bit field encoding
                .withBitField(vendorsIds)
                .build();
        byte[] byteArray = vendorConsent.toByteArray();
        StringBuilder builder = convertByteArrayToBinary(byteArray);
        // Both cuts index into the bit string, so the record must hold at least 173 + maxVendorId
        // bits. 156 - 132 gives 24 purpose characters, and with maxVendorId 500 the vendor part
        // covers indices 173 to 672.
        parsedPurposes = builder.substring(132, 156);
        parsedVendors = builder.substring(173, 173 + consentData.getMaxVendorId());
        encodedConsentString = VendorConsentEncoder.toBase64String(vendorConsent);
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Prepared consent string: \n" + encodedConsentString);
        }
    }

    /**
     * Expands each byte into eight characters, most significant bit first: 0xA0 becomes
     * "10100000", so the result is 8 times the array length.
     */
    private StringBuilder convertByteArrayToBinary(byte[] byteArray) {
        StringBuilder s = new StringBuilder();
        for (byte byteVal : byteArray) {
            for (int i = 0; i < 8; i++) {
                int bit = byteVal & (128) & 0xFF;
                s.append(bit == 0 ? 0 : 1);
                // The compound shift narrows back to byte and moves the next bit into the position
                // the 128 mask tests.
                byteVal <<= 1;
            }
        }
        return s;
    }

    public String getEncodedConsentString() {
        return encodedConsentString;
    }

    public String getParsedPurposes() {
        return parsedPurposes;
    }

    public String getParsedVendors() {
        return parsedVendors;
    }
}
