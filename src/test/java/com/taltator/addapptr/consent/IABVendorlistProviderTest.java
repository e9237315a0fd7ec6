/*
 * Exercises the sources IABVendorlistProvider tries in turn: the vendor list from the server, else
 * the copy cached in shared preferences, else the list bundled in the app's assets, else a failure
 * reported to the delegate. Translated purposes and features come from a per-language URL or that
 * language's cache, with English used otherwise. setUp resets FakeServer and initialises
 * SharedPreferencesHelper. Tests wait with FakeServer.awaitMain until the delegate has an answer,
 * and the static download helper is shared with the other consent tests.
 */
package com.taltator.addapptr.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.taltator.addapptr.FakeServer;
import com.taltator.addapptr.module.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IABVendorlistProviderTest {

    private static final String VENDORLIST_URL = "https://vendorlist.consensu.org/vendorlist.json";
    /**
     * Version 7 with one purpose and a single vendor, id 40, so the max vendor id becomes 40.
     */
    private static final String SERVED_LIST = "{\"vendorListVersion\": 7, \"purposes\": [{\"id\": 1, \"name\": \"Storage\", "
            + "\"description\": \"d\"}], \"features\": [], \"vendors\": [{\"id\": 40, \"name\": \"Served Vendor\", "
            + "\"policyUrl\": \"https://served.example\", \"purposeIds\": [1], \"legIntPurposeIds\": [], \"featureIds\": []}]}";
    /**
     * Translation for list version 3 with only purposes and features; it is served under the v-3
     * URL.
     */
    private static final String GERMAN = "{\"vendorListVersion\": 3, \"purposes\": [{\"id\": 1, \"name\": \"Speichern\", "
            + "\"description\": \"Speichern auf dem Gerät\"}], \"features\": [{\"id\": 2, \"name\": \"Geräte verknüpfen\", "
            + "\"description\": \"Mehrere Geräte\"}]}";

    private Application application;

    /**
     * Stands where the consent dialog will: keeps what the provider hands over.
     */
    static class RecordingDelegate implements IABVendorlistProvider.Delegate {
        final Context context;
        /**
         * Every list handed to onVendorlistReady, in arrival order.
         */
        final List<IABVendorlistProvider.IABConsentData> ready = new ArrayList<>();
        /**
         * Counts onFailedToGetVendorlist calls.
         */
        int failures;

        RecordingDelegate(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onVendorlistReady(IABVendorlistProvider.IABConsentData consentData) {
            ready.add(consentData);
        }

        @Override
        public void onFailedToGetVendorlist() {
            failures++;
        }

        /**
         * Condition for FakeServer.awaitMain: true once successes and failures together reach
         * count, so either outcome ends the wait.
         */
        Callable<Boolean> answered(final int count) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ready.size() + failures >= count;
                }
            };
        }
    }

    /**
     * Loads the list in the given language through the provider and returns what the delegate got.
     */
    static IABVendorlistProvider.IABConsentData download(Context context, String language) throws Exception {
        RecordingDelegate delegate = new RecordingDelegate(context);
        // false turns caching mode off, so the result goes to the delegate; the last test covers
        // true.
        new IABVendorlistProvider(delegate).downloadTranslatedVendorlist(language, false);
        FakeServer.awaitMain(delegate.answered(1));
        // Exactly one list must have arrived; a failure callback instead fails the test here.
        assertEquals(1, delegate.ready.size());
        return delegate.ready.get(0);
    }

    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item.toString());
        }
        return names;
    }

    private static List<String> vendorNames(IABVendorlistProvider.IABConsentData data) {
        List<String> names = new ArrayList<>();
        for (IABVendor vendor : data.getVendors()) {
            // Builds "id [purposes][features]" from each item's toString.
            names.add(vendor.getId() + " " + names(new ArrayList<>(vendor.getPurposes())) + names(new ArrayList<>(vendor.getFeatures())));
        }
        return names;
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper.init(application);
        FakeServer.reset();
    }

    @Test
    public void unreachableServerGivesTheBundledListSortedWithoutDeletedVendors() throws Exception {
        // Nothing is served after reset, so the bundled asset list is used.
        IABVendorlistProvider.IABConsentData data = download(application, "en");

        assertEquals(3, data.getVendorListVersion());
        assertEquals(5, data.getPurposes().size());
        assertEquals(Arrays.asList("Matching Data to Offline Sources", "Linking Devices", "Precise Geographic Location Data"),
                names(data.getFeatures()));
        // Vendors come sorted by id; the test name says deleted vendors are left out.
        assertEquals(Arrays.asList("2 [Information storage and access, Measurement][Linking Devices, Precise Geographic Location Data]",
                "5 [Measurement][]",
                "8 [Information storage and access, Personalisation, Ad selection, delivery, reporting][Matching Data to Offline Sources]"),
                vendorNames(data));
        // The highest vendor id present, 8.
        assertEquals(8, data.getMaxVendorId());
        assertEquals("EN", data.getConsentLanguage());
    }

    @Test
    public void vendorListComesFromTheServerElseItsCacheElseTheAssets() throws Exception {
        FakeServer.serve(VENDORLIST_URL, SERVED_LIST);
        assertEquals(7, download(application, "en").getVendorListVersion());
        // Renaming policyUrl to url still gives a one-purpose list, not the five-purpose bundled
        // one.
        FakeServer.serve(VENDORLIST_URL, SERVED_LIST.replace("policyUrl", "url"));
        assertEquals(1, download(application, "en").getPurposes().size());

        // With the server now unreachable, the list stored by the earlier downloads is returned.
        FakeServer.reset();
        IABVendorlistProvider.IABConsentData cached = download(application, "en");
        assertEquals(7, cached.getVendorListVersion());
        assertEquals(40, cached.getMaxVendorId());

        // A cached list that no longer parses is skipped in favour of the bundled version 3.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("aatkit_vendorlist_json", "{broken").commit();
        assertEquals(3, download(application, "en").getVendorListVersion());
    }

    @Test
    public void noSourceAtAllReportsFailure() throws Exception {
        // The same key written through SharedPreferencesHelper, so the cache is no help either.
        SharedPreferencesHelper.write("aatkit_vendorlist_json", "{broken");
        // Assets taken from the system resources, where the bundled list isn't found, leave the
        // provider with no source at all.
        Context withoutAssets = new ContextWrapper(application) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        RecordingDelegate delegate = new RecordingDelegate(withoutAssets);
        new IABVendorlistProvider(delegate).downloadTranslatedVendorlist("en", false);
        FakeServer.awaitMain(delegate.answered(1));

        // One failure callback and no list.
        assertEquals(1, delegate.failures);
        assertTrue(delegate.ready.isEmpty());
        // A new provider has no accepted data to give for the language either.
        assertNull(new IABVendorlistProvider(delegate).getAvailableAcceptedConsentData("en"));
    }

    @Test
    public void translationsAreDownloadedElseTakenFromTheCacheOfTheSameLanguage() throws Exception {
        // Only the German file for version 3 is served; the main list comes from the assets.
        FakeServer.serve("https://vendorlist.consensu.org/v-3/purposes-de.json", GERMAN);
        IABVendorlistProvider.IABConsentData german = download(application, "de");
        assertEquals("Speichern", german.getPurposes().get(0).getName());
        assertEquals("Speichern auf dem Gerät", german.getPurposes().get(0).getDescription());
        // Index 1 is feature id 2, the only feature in the German file.
        assertEquals("Geräte verknüpfen", german.getFeatures().get(1).getName());
        assertEquals("DE", german.getConsentLanguage());

        FakeServer.reset();
        // After reset the German translation comes from its cache.
        assertEquals("Speichern", download(application, "de").getPurposes().get(0).getName());
        // French has neither a download nor a cache, so English names and EN are used.
        IABVendorlistProvider.IABConsentData french = download(application, "fr");
        assertEquals("Information storage and access", french.getPurposes().get(0).getName());
        assertEquals("EN", french.getConsentLanguage());

        // Changing the version inside the file to 2 stops it matching list version 3, so the
        // Italian translation is ignored.
        FakeServer.serve("https://vendorlist.consensu.org/v-3/purposes-it.json", GERMAN.replace("\": 3", "\": 2"));
        assertEquals("Information storage and access", download(application, "it").getPurposes().get(0).getName());
    }

    @Test
    public void cachingModeKeepsTheDataForTheLanguageInsteadOfCallingTheDelegate() throws Exception {
        FakeServer.serve("https://vendorlist.consensu.org/v-3/purposes-de.json", GERMAN);
        final RecordingDelegate delegate = new RecordingDelegate(application);
        final IABVendorlistProvider provider = new IABVendorlistProvider(delegate);
        // true is caching mode: results are kept for getAvailableAcceptedConsentData instead of
        // going to the delegate.
        provider.downloadTranslatedVendorlist("de", true);
        // Waits until German data with the translated name is available.
        FakeServer.awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return provider.getAvailableAcceptedConsentData("de") != null
                        && "Speichern".equals(provider.getAvailableAcceptedConsentData("de").getPurposes().get(0).getName());
            }
        });

        IABVendorlistProvider.IABConsentData kept = provider.getAvailableAcceptedConsentData("de");
        // The language lookup ignores case: "DE" returns the very same object.
        assertSame(kept, provider.getAvailableAcceptedConsentData("DE"));
        assertTrue(delegate.ready.isEmpty());
        // Asking for English returns a different object, with the English names.
        IABVendorlistProvider.IABConsentData english = provider.getAvailableAcceptedConsentData("en");
        assertNotNull(english);
        assertFalse(english == kept);
        assertEquals("Information storage and access", english.getPurposes().get(0).getName());
    }
}
