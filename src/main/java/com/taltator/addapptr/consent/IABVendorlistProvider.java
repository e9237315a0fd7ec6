/*
 * Builds an IABConsentData of purposes, features and vendors from a vendor-list JSON, using the
 * first source that parses: a fresh download, then the copy saved in shared preferences, then the
 * copy bundled in the app's assets. downloadTranslatedVendorlist starts the download, and its
 * callback runs that waterfall. For a language other than "en" it then fetches a translated
 * purposes JSON and lays its names and descriptions over the parsed ones, falling back to a saved
 * translation. The result goes to cachedConsentData in caching mode; otherwise the stored consent
 * string first sets purpose flags and the data then goes to the Delegate.
 * getAvailableAcceptedConsentData answers at once from that cache or from saved and bundled JSON,
 * and each successful parse saves its raw JSON so later runs can fall back to it.
 */
package com.taltator.addapptr.consent;

import android.content.Context;
import android.util.Log;

import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.consent.tool.consent.VendorConsent;
import com.taltator.addapptr.consent.tool.consent.VendorConsentDecoder;
import com.taltator.addapptr.http.GetRequest;
import com.taltator.addapptr.module.Logger;
import com.taltator.addapptr.module.SharedPreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABVendorlistProvider {

    private static final String VENDORLIST_URL = "https://vendorlist.consensu.org/vendorlist.json";
    /**
     * The %d takes the parsed vendor-list version and the %s the selected language code, so the
     * translation fetched is always for the list version that was just parsed.
     */
    private static final String TRANSLATED_PURPOSES_URL_FORMAT = "https://vendorlist.consensu.org/v-%d/purposes-%s.json";

    /**
     * Shared-preference keys for the last vendor-list JSON that parsed, the last translated
     * purposes JSON that parsed, and the language that translation belongs to. The last two are
     * always written together, which lets readCachedTranslatedPurposes reject a saved translation
     * for another language.
     */
    private static final String VENDORLIST_PREFERENCES_KEY = "aatkit_vendorlist_json";
    private static final String TRANSLATED_PURPOSES_PREFERENCES_KEY = "aatkit_translated_purposes_json";
    private static final String TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY = "aatkit_translated_purposes_language";

    /**
     * Used for both timeout arguments of every GetRequest this class makes.
     */
    private static final int CONNECTION_TIMEOUT = 2000;

    /**
     * Supplies the Context used to open the bundled asset and receives results.
     * onFailedToGetVendorlist is called whenever all vendor-list sources fail, in either mode,
     * while onVendorlistReady is called only outside caching mode.
     */
    private final Delegate delegate;

    /**
     * Used when in caching mode - only caching (downloading and parsing the JSON).
     */
    private IABConsentData cachedConsentData;

    public IABVendorlistProvider(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Reads assets/vendorlist.json as UTF-8 and joins its lines with no separator. Valid JSON is
     * unchanged by this, since raw line breaks can only sit between tokens. Any failure to open,
     * decode or read returns null, which parseVendorsJSON treats as a failed source.
     */
    private String getBundledVendorsJson() {
        InputStream assetStream = null;

        try {
            assetStream = delegate.getContext().getAssets().open("vendorlist.json");
        } catch (IOException e) {
            return null;
        }

        BufferedReader reader = null;
        try {
            // Every Java platform supports UTF-8, so this catch exists only because the
            // constructor declares the exception.
            reader = new BufferedReader(new InputStreamReader(assetStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        StringBuilder data = new StringBuilder();
        String line;
        try {
            line = reader.readLine();
            while (line != null) {
                data.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // Nothing is left to read, so a failed close changes no result.
            }
        }

        return data.toString();
    }

    /**
     * Decodes the base64 consent string, copies its per-purpose allowed flag onto each purpose
     * that reports isIAB, and then records when the consent record was created. Any exception,
     * including one from a malformed string, is only logged. In that case the purposes are updated
     * as far as the loop got, and consentCreatedOn keeps its earlier value.
     */
    private void parseAvailableConsentString(IABConsentData consentData, String consentString) {
        try {
            VendorConsent vendorConsent = VendorConsentDecoder.fromBase64String(consentString);
            for (Purpose purpose : consentData.purposes) {
                if (purpose.isIAB()) {
                    purpose.setEnabled(vendorConsent.isPurposeAllowed(purpose.getId()));
                }
            }

            consentData.consentCreatedOn = vendorConsent.getConsentRecordCreated();
        } catch (Exception e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Error parsing old consent string.", e);
            }
        }
    }

    /**
     * Final step outside caching mode. It applies the stored consent string if there is one and
     * then always hands the data to the delegate, so onVendorlistReady fires even with no prior
     * consent or with a string that fails to decode.
     */
    private void parseOldConsentString(IABConsentData consentData) {
        String consentString = ConsentHelper.getConsentString();
        if (consentString != null) {
            parseAvailableConsentString(consentData, consentString);
        }
        delegate.onVendorlistReady(consentData);
    }

    /**
     * Lays translated names and descriptions over the purposes and features already parsed from
     * the vendor list, matching them by id. Entries that are null slots or have an unknown id are
     * skipped. It returns false and changes nothing for null input or for a vendorListVersion that
     * differs from the parsed list, for example a translation for version 4 against a list of
     * version 5. A JSONException partway through leaves the earlier entries already renamed.
     */
    private boolean parseTranslatedPurposes(final IABConsentData consentData, final String rawJson, String source, String selectedLanguage) {
        if (rawJson == null) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Failed to parse translated purposes JSON from " + source + " for language " + selectedLanguage + ", it is null.");
            }
            return false;
        }
        try {
            JSONObject translatedJSON = new JSONObject(rawJson);
            if (translatedJSON.getInt("vendorListVersion") != consentData.vendorListVersion) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(this, "Failed to parse translated purposes JSON from " + source + " for language " + selectedLanguage + ", version does not match vendorlist version.");
                }
                return false;
            }
            JSONArray translatedPurposes = translatedJSON.getJSONArray("purposes");
            JSONArray translatedFeatures = translatedJSON.getJSONArray("features");

            for(int i = 0; i < translatedPurposes.length(); i++) {
                if (!translatedPurposes.isNull(i)) {
                    JSONObject translatedPurpose = translatedPurposes.getJSONObject(i);
                    int translatedPurposeId = translatedPurpose.getInt("id");
                    for (Purpose purpose : consentData.purposes) {
                        // Only purposes reporting isIAB take translations, and the break stops at
                        // the first purpose with a matching id.
                        if (purpose.isIAB() && purpose.getId() == translatedPurposeId) {
                            purpose.setName(translatedPurpose.getString("name"));
                            purpose.setDescription(translatedPurpose.getString("description"));
                            break;
                        }
                    }
                }
            }

            for(int i = 0; i < translatedFeatures.length(); i++) {
                if (!translatedFeatures.isNull(i)) {
                    JSONObject translatedFeature = translatedFeatures.getJSONObject(i);
                    int translatedFeatureId = translatedFeature.getInt("id");
                    for (Feature feature : consentData.features) {
                        if (feature.getId() == translatedFeatureId) {
                            feature.setName(translatedFeature.getString("name"));
                            feature.setDescription(translatedFeature.getString("description"));
                            break;
                        }
                    }
                }
            }

            // Reached only after every entry has been applied, so the saved translation is always
            // one that parsed completely. The upper-cased language is the form that
            // getAvailableAcceptedConsentData compares against.
            SharedPreferencesHelper.write(TRANSLATED_PURPOSES_PREFERENCES_KEY, rawJson);
            SharedPreferencesHelper.write(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, selectedLanguage);
            consentData.consentLanguage = selectedLanguage.toUpperCase();
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Successfully parsed translated purposes JSON from " + source + ", language: " + selectedLanguage);
            }

            return true;
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to parse translated purposes JSON from " + source + " for language " + selectedLanguage, e);
            }
            return false;
        }
    }

    /**
     * Fills consentData from one vendor-list JSON source and returns whether it succeeded, so the
     * waterfalls can move on to the next source. A missing required key throws JSONException and
     * fails the whole source. On success the raw JSON is saved under VENDORLIST_PREFERENCES_KEY
     * and becomes the cache fallback for later calls.
     */
    private boolean parseVendorsJSON(IABConsentData consentData, String rawJson, String source) {
        if (rawJson == null) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Failed to parse vendorlist JSON from " + source + ", it is null.");
            }
            return false;
        }
        try {
            JSONObject vendorsListJson = new JSONObject(rawJson);

            // An earlier source that failed part way may have left entries behind.
            consentData.purposes.clear();
            consentData.features.clear();
            consentData.vendors.clear();
            consentData.maxVendorId = 0;
            consentData.vendorListVersion = vendorsListJson.getInt("vendorListVersion");
            JSONArray purposesArray = vendorsListJson.getJSONArray("purposes");
            JSONArray featuresArray = vendorsListJson.getJSONArray("features");
            JSONArray vendorsArray = vendorsListJson.getJSONArray("vendors");

            // Purposes and features must be parsed before the vendors, because each vendor links
            // to these same objects by id.
            for (int idx = 0; idx < purposesArray.length(); ++idx) {
                if (!purposesArray.isNull(idx)) {
                    JSONObject purposeObject = purposesArray.getJSONObject(idx);
                    consentData.purposes.add(new Purpose(purposeObject.getInt("id"), true, purposeObject.getString("name"), purposeObject.getString("description")));
                }
            }

            for (int idx = 0; idx < featuresArray.length(); ++idx) {
                if (!featuresArray.isNull(idx)) {
                    JSONObject featureObject = featuresArray.getJSONObject(idx);
                    consentData.features.add(new Feature(featureObject.getInt("id"), featureObject.getString("name"), featureObject.getString("description")));
                }
            }

            for (int idx = 0; idx < vendorsArray.length(); ++idx) {
                if (!vendorsArray.isNull(idx)) {
                    JSONObject vendorObject = vendorsArray.getJSONObject(idx);

                    int id = vendorObject.getInt("id");
                    String name = vendorObject.getString("name");
                    String privacyPolicyUrl = vendorObject.getString("policyUrl");

                    // Exclude deleted vendors.
                    String deletedDateString = vendorObject.optString("deletedDate", null);
                    // A vendor is skipped only when its deletedDate is already in the past. A
                    // future date keeps the vendor, and a date that does not parse is logged and
                    // the vendor is kept.
                    if (deletedDateString != null) {
                        try {
                            // The Z in the pattern is a quoted literal, so the zone is set on the
                            // formatter to make the timestamp read as UTC.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("Zulu"));
                            Date deletedDate = sdf.parse(deletedDateString);

                            if (new Date().after(deletedDate)) {
                                if (Logger.isLoggable(Log.VERBOSE)) {
                                    Logger.v(this, "Vendor " + name + " is deleted.");
                                }
                                continue;
                            }
                        }
                        catch (ParseException e) {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Failed to parse deletedDate for vendor", e);
                            }
                        }
                    }

                    // These three arrays are required, so a vendor without any one of them fails
                    // the whole source.
                    JSONArray purposeIdsArray = vendorObject.getJSONArray("purposeIds");
                    JSONArray legIntPurposeIdsArray = vendorObject.getJSONArray("legIntPurposeIds");
                    JSONArray featureIdsArray = vendorObject.getJSONArray("featureIds");

                    // A vendor listing id 3 gets the Purpose object with id 3, and ids with no
                    // matching purpose are dropped. The LinkedHashSet keeps the order in which
                    // purposes are first listed and holds the same Purpose object only once, even
                    // if it appears in both id arrays.
                    Set<Purpose> purposes = new LinkedHashSet<>();
                    for (int i = 0; i < purposeIdsArray.length(); ++i) {
                        if (!purposeIdsArray.isNull(i)) {
                            for (Purpose purpose : consentData.purposes) {
                                if (purpose.getId() == purposeIdsArray.getInt(i)) {
                                    purposes.add(purpose);
                                }
                            }
                        }
                    }

                    // Legitimate-interest purposes are merged into the same set, so the vendor's
                    // purposes do not tell the two kinds apart.
                    for (int i = 0; i < legIntPurposeIdsArray.length(); ++i) {
                        if (!legIntPurposeIdsArray.isNull(i)) {
                            for (Purpose purpose : consentData.purposes) {
                                if (purpose.getId() == legIntPurposeIdsArray.getInt(i)) {
                                    purposes.add(purpose);
                                }
                            }
                        }
                    }

                    Set<Feature> features = new LinkedHashSet<>();
                    for (int i = 0; i < featureIdsArray.length(); ++i) {
                        if (!featureIdsArray.isNull(i)) {
                            for (Feature feature : consentData.features) {
                                if (feature.getId() == featureIdsArray.getInt(i)) {
                                    features.add(feature);
                                }
                            }
                        }
                    }

                    consentData.vendors.add(new IABVendor(id, name, privacyPolicyUrl, purposes, features));
                    // Tracks the highest id among kept vendors only, so a deleted vendor never
                    // raises it.
                    if (id > consentData.maxVendorId) {
                        consentData.maxVendorId = id;
                    }
                }
            }

            // Vendors are kept sorted.
            Collections.sort(consentData.vendors);

            SharedPreferencesHelper.write(VENDORLIST_PREFERENCES_KEY, rawJson);

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Successfully parsed vendorlist JSON from " + source + ", version: " + consentData.vendorListVersion);
            }

            return true;
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to parse vendorlist JSON from " + source, e);
            }
            return false;
        }
    }

    /**
     * Must run after a fresh IABConsentData is created; each parse attempt replaces what an
     * earlier failed attempt left in its lists and fields.
     */
    private void processVendorlistAndTranslationsJsonWaterfall(final IABConsentData consentData, String jsonData, String selectedLanguage, boolean inCachingMode) {
        // Parsing waterfall:
        // 1. Parse JSON data we have just downloaded (if downloading was successful)
        // 2. Parse JSON data stored in shared preferences
        // 3. Parse JSON data stored in assets
        // At this point we should have a parsed vendors list.
        if (!parseVendorsJSON(consentData, jsonData, "server") &&
            !parseVendorsJSON(consentData, SharedPreferencesHelper.read(VENDORLIST_PREFERENCES_KEY, null), "cache") &&
            !parseVendorsJSON(consentData, getBundledVendorsJson(), "AATKit bundle")) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "All sources of vendorlist.json failed to parse.");
            }
            // This is also called in caching mode, and cachedConsentData then keeps whatever it
            // held before.
            delegate.onFailedToGetVendorlist();
            return;
        }

        // Parsing waterfall for the translated purposes.
        // 1. If the language is English, no translations are needed, we have only one set.
        // 2. If the language is different from English:
        //    a. Try downloading the translations for the language.
        //    b. If downloading fails, try to read it from shared preferences.
        //    c. At this point(1), we should have the translations downloaded or from shared preferences.
        // At this point(2) we should have translations for the selected language.
        if (!selectedLanguage.equals("en")) {

            // Locale.US keeps the version number in ASCII digits whatever the device locale is.
            String url = String.format(Locale.US, TRANSLATED_PURPOSES_URL_FORMAT, consentData.vendorListVersion, selectedLanguage);

            // The callbacks of the translation request finish the work. In caching mode they store
            // consentData as cachedConsentData; otherwise parseOldConsentString delivers it to the
            // delegate.
            new GetRequest(url, null, new GetRequest.GetRequestListener() {
                @Override
                public void onGetRequestError() {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v(IABVendorlistProvider.this, "Failed to download latest translated purposes JSON for language " + selectedLanguage);
                    }

                    // When the download fails, only a saved translation for exactly this language
                    // is applied; otherwise the purposes keep the vendor-list text and
                    // consentLanguage stays "EN".
                    readCachedTranslatedPurposes(selectedLanguage, consentData);

                    if (inCachingMode) {
                        cachedConsentData = consentData;
                    } else {
                        parseOldConsentString(consentData);
                    }
                }

                @Override
                public void onGetRequestResponse(String jsonData) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v(IABVendorlistProvider.this, "Downloaded latest translated purposes JSON for language " + selectedLanguage);
                    }

                    // A downloaded translation that fails to parse, for example because of a
                    // version mismatch, falls back to the saved translation in the same way.
                    if (!parseTranslatedPurposes(consentData, jsonData, "server", selectedLanguage)) {
                        readCachedTranslatedPurposes(selectedLanguage, consentData);
                    }

                    if (inCachingMode) {
                        cachedConsentData = consentData;
                    } else {
                        parseOldConsentString(consentData);
                    }
                }
            }, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        } else {
            // If the selected language is English, we have a single set of purposes.
            if (inCachingMode) {
                // No translation is fetched for English, and consentLanguage keeps its "EN"
                // default.
                cachedConsentData = consentData;
            } else {
                parseOldConsentString(consentData);
            }
        }
    }

    /**
     * Applies the saved translated purposes JSON only when its saved language equals
     * selectedLanguage exactly, case included. Otherwise it only logs, and consentData keeps its
     * current text and consentLanguage. A successful parse here writes the same JSON and language
     * back to preferences.
     */
    private void readCachedTranslatedPurposes(String selectedLanguage, IABConsentData consentData) {
        String translatedPurposesData = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_PREFERENCES_KEY, null);
        String cachedLanguage = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, null);
        if (cachedLanguage != null) {
            if (selectedLanguage.equals(cachedLanguage)) {
                parseTranslatedPurposes(consentData, translatedPurposesData, "cache", selectedLanguage);
            } else {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(this, "Failed to parse cached translated purposes for language " + selectedLanguage +
                            ". Cached translations are for different language (" + cachedLanguage + ").");
                }
            }
        } else {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "No cached translated purposes available.");
            }
        }
    }

    /**
     * Entry point for a fresh fetch. One new IABConsentData is shared by both callbacks. A failed
     * download passes null, so the waterfall goes straight to the saved and bundled copies. With
     * inCachingMode true, the result can later be served by getAvailableAcceptedConsentData
     * without another download.
     */
    public void downloadTranslatedVendorlist(final String selectedLanguage, final boolean inCachingMode) {

        final IABConsentData consentData = new IABConsentData();
        new GetRequest(VENDORLIST_URL, null, new GetRequest.GetRequestListener() {
            @Override
            public void onGetRequestError() {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(IABVendorlistProvider.this, "Failed to download latest vendorlist JSON.");
                }
                processVendorlistAndTranslationsJsonWaterfall(consentData, null, selectedLanguage, inCachingMode);
            }

            @Override
            public void onGetRequestResponse(String jsonData) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(IABVendorlistProvider.this, "Downloaded latest vendorlist JSON.");
                }
                processVendorlistAndTranslationsJsonWaterfall(consentData, jsonData, selectedLanguage, inCachingMode);
            }
        },CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
    }

    /**
     * Returns cachedConsentData when its consentLanguage equals currentLanguage upper-cased, so
     * "de" matches "DE". Otherwise it builds new data from the saved and then the bundled vendor
     * list, with no download and no consent-string step, and returns null when both fail. The
     * newly built object is not stored in cachedConsentData, so repeated calls rebuild it.
     */
    public IABConsentData getAvailableAcceptedConsentData(String currentLanguage) {
        if (cachedConsentData != null && cachedConsentData.consentLanguage.equals(currentLanguage.toUpperCase())) {
            // We have already cached consent data.
            return cachedConsentData;
        } else {
            // Cached consent data is not available, or for different language.
            // Create a new one.
            IABConsentData consentData = new IABConsentData();

            // Parsing waterfall:
            // 1. Parse JSON data stored in shared preferences
            // 2. Parse JSON data stored in assets
            // At this point we should have a parsed vendors list.
            if (!parseVendorsJSON(consentData, SharedPreferencesHelper.read(VENDORLIST_PREFERENCES_KEY, null), "cache") &&
                    !parseVendorsJSON(consentData, getBundledVendorsJson(), "AATKit bundle")) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "All sources of vendorlist.json failed to parse.");
                }
                return null;
            }

            readCachedTranslatedPurposes(currentLanguage, consentData);
            return consentData;
        }
    }

    /**
     * getContext is needed only for reading the bundled asset; the other two methods receive the
     * outcome of a download run.
     */
    public interface Delegate {
        Context getContext();
        void onVendorlistReady(IABConsentData consentData);
        void onFailedToGetVendorlist();
    }

    /**
     * Supplies a Context and ignores both outcomes, so after a caching-mode run the result is
     * reachable only through getAvailableAcceptedConsentData.
     */
    public static class SimpleDelegate implements Delegate {

        private final Context context;

        public SimpleDelegate(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onVendorlistReady(IABConsentData consentData) {
        }

        @Override
        public void onFailedToGetVendorlist() {
        }
    }


    /**
     * Result container filled by parseVendorsJSON and then updated by the translation and
     * consent-string steps. The list getters return the live lists, so changes a caller makes also
     * change any cached copy.
     */
    public static class IABConsentData {

        private final List<Purpose> purposes = new ArrayList<>();
        private final List<Feature> features = new ArrayList<>();

        private final List<IABVendor> vendors = new ArrayList<>();
        /**
         * A translation is applied only when its vendorListVersion equals this value.
         */
        private int vendorListVersion;
        private int maxVendorId;
        /**
         * Set from the decoded consent string; it stays 0 when there is no string or the string
         * fails to decode.
         */
        private long consentCreatedOn;
        /**
         * Upper-case code of the last translation applied; it is "EN" until one succeeds.
         */
        private String consentLanguage = "EN";

        long getConsentCreatedOn() {
            return consentCreatedOn;
        }

        String getConsentLanguage() {
            return consentLanguage;
        }

        public List<Feature> getFeatures() {
            return features;
        }

        int getMaxVendorId() {
            return maxVendorId;
        }

        public List<Purpose> getPurposes() {
            return purposes;
        }

        int getVendorListVersion() {
            return vendorListVersion;
        }

        public List<IABVendor> getVendors() {
            return vendors;
        }
    }

}
