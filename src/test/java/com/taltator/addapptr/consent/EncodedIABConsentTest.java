/*
 * Checks consent storage in two forms. An EncodedIABConsent built from downloaded vendor list data
 * is decoded with the IAB library and must match the purposes and vendors that were enabled. A
 * simple per-network consent map is written to shared preferences and read back.
 */
package com.taltator.addapptr.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;
import android.preference.PreferenceManager;

import com.iab.gdpr.consent.VendorConsent;
import com.iab.gdpr.consent.VendorConsentDecoder;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.FakeServer;
import com.taltator.addapptr.module.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EncodedIABConsentTest {

    @Test
    public void consentStringDecodesToTheEnabledPurposesAndVendors() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper.init(application);
        // With the server reset, the download falls back to the bundled list: version 3, with
        // vendors 2, 5 and 8.
        FakeServer.reset();
        IABVendorlistProvider.IABConsentData data = IABVendorlistProviderTest.download(application, "en");
        // Index 1 is the second purpose, so purpose 2 is the one decoded as not allowed.
        data.getPurposes().get(1).setEnabled(false);
        for (IABVendor vendor : data.getVendors()) {
            vendor.setEnabled(vendor.getId() != 5);
        }

        // 4 is the consent screen number, read back at the end.
        EncodedIABConsent consent = new EncodedIABConsent(4, data);

        VendorConsent decoded = VendorConsentDecoder.fromBase64String(consent.getEncodedConsentString());
        assertTrue(decoded.isPurposeAllowed(1));
        assertFalse(decoded.isPurposeAllowed(2));
        assertTrue(decoded.isVendorAllowed(2));
        assertFalse(decoded.isVendorAllowed(5));
        assertTrue(decoded.isVendorAllowed(8));
        assertEquals(4, decoded.getConsentScreen());
        assertEquals(3, decoded.getVendorListVersion());
        assertEquals("EN", decoded.getConsentLanguage());
        // One character per purpose id from 1 to 24: 1, 3, 4 and 5 are set, 2 is disabled, and ids
        // past the list stay 0.
        assertEquals("101110000000000000000000", consent.getParsedPurposes());
        // One character per vendor id up to the max id 8: only 2 and 8 are set, 5 is disabled, and
        // ids not in the list stay 0.
        assertEquals("01000001", consent.getParsedVendors());
    }

    @Test
    public void storedSimpleConsentMapReadsBackOnlyForNonIABNetworks() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Map<AdNetwork, Pair<Boolean, Long>> map = new HashMap<>();
        map.put(AdNetwork.INNERACTIVE, new Pair<>(true, 100L));
        map.put(AdNetwork.VUNGLE, new Pair<>(false, 200L));
        map.put(AdNetwork.INLOCO, new Pair<>(true, 300L));

        NonIABVendorlistProvider.storeSimpleConsentMap(map, PreferenceManager.getDefaultSharedPreferences(application));
        // The INLOCO entry is stored but not read back, leaving two entries.
        Map<AdNetwork, Pair<Boolean, Long>> read = NonIABVendorlistProvider.readStoredSimpleConsentMap(application);

        assertEquals(2, read.size());
        assertEquals(new Pair<>(true, 100L), read.get(AdNetwork.INNERACTIVE));
        assertEquals(new Pair<>(false, 200L), read.get(AdNetwork.VUNGLE));
    }
}
