/*
 * Keeps a fixed registry of vendors and their ad networks and persists per-network consent
 * decisions for them. The static initializer registers each vendor once. Each addVendor call
 * appends one vendor record and all of its networks to two static lists, so a vendor with several
 * networks adds several network entries. readStoredSimpleConsentMap parses the JSON string in the
 * default shared preferences into a map from network to an enabled flag and decision time, keeping
 * only registered networks. storeSimpleConsentMap serializes such a map back under the same key of
 * the preferences it is given.
 */
package com.taltator.addapptr.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.module.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NonIABVendorlistProvider {
    /**
     * These field names are used inside each per-network JSON object, and the reader and writer
     * must agree on them.
     */
    private static final String JSON_DECISION_TIME_KEY = "decision_time";
    private static final String JSON_ENABLED_KEY = "enabled";
    /**
     * This preference key holds the whole consent map as a single JSON string.
     */
    private static final String SIMPLE_CONSENT_MAP = "AATKit_SimpleConsentMap";
    /**
     * Filled only by the static block; the getters return these same list objects, not copies.
     */
    private static final  List<NonIABVendor> vendorsList = new ArrayList<>();
    /**
     * Holds the networks of every vendor, flattened in registration order; the reader uses it to
     * filter stored entries.
     */
    private static final List<AdNetwork> nonIABAdNetworks = new ArrayList<>();

    static {
        addVendor("Amazon Web Services, Inc.",
            "https://aws.amazon.com/privacy/",
            AdNetwork.AMAZONHB);
        addVendor("AppLovin Corporation",
            "https://www.applovin.com/privacy/",
            AdNetwork.APPLOVIN);
        addVendor("Criteo SA",
            "https://www.criteo.com/privacy/",
            AdNetwork.CRITEO);
        addVendor("Facebook Ireland Limited",
            "https://www.facebook.com/policy.php",
            AdNetwork.FACEBOOK);
        addVendor("Fyber Group",
            "https://www.fyber.com/privacy-policy/",
            AdNetwork.INNERACTIVE);
        // This entry registers three networks under a single vendor record.
        addVendor("Google LLC",
            "https://policies.google.com/privacy",
            AdNetwork.ADMOB,
            AdNetwork.ADX,
            AdNetwork.DFP);
        addVendor("InMobi Pte Ltd",
            "https://www.inmobi.com/privacy-policy/",
            AdNetwork.INMOBI);
        // This is the only entry that passes a partners URL; every other entry goes through the
        // overload that passes null.
        addVendor("MoPub (Twitter Inc.)",
            "https://www.mopub.com/legal/privacy/",
            "https://www.mopub.com/legal/partners/",
            AdNetwork.MOPUB);
        addVendor("Unity Technologies",
            "https://unity3d.com/legal/privacy-policy",
            AdNetwork.UNITYADS);
        addVendor("Vungle, Inc.",
            "https://vungle.com/privacy/",
            AdNetwork.VUNGLE);
        addVendor("Yandex",
            "https://yandex.com/legal/privacy/",
            AdNetwork.YANDEX);
    }

    private static void addVendor(
        @NonNull String name,
        @NonNull String privacyPolicy,
        String vendorPartners,
        AdNetwork... adNetworks
    ) {
        NonIABVendor vendor = new NonIABVendor(name, privacyPolicy, vendorPartners);
        vendorsList.add(vendor);
        // Networks are appended without deduplication, so a network registered under two vendors
        // would appear twice.
        nonIABAdNetworks.addAll(Arrays.asList(adNetworks));
    }

    private static void addVendor(
        @NonNull String name,
        @NonNull String privacyPolicy,
        AdNetwork... adNetworks
    ) {
        addVendor(name, privacyPolicy, null, adNetworks);
    }

    public static List<AdNetwork> getNonIABAdNetworks() {
        return nonIABAdNetworks;
    }

    static List<NonIABVendor> getVendorsList() {
        return vendorsList;
    }

    // Map value: first Boolean = consent status, second Long = decision time
    public static Map<AdNetwork, Pair<Boolean, Long>> readStoredSimpleConsentMap(Context context) {
        // Empty when nothing is stored, or when parsing fails before the first entry is added.
        Map<AdNetwork, Pair<Boolean, Long>> simpleConsentMap = new HashMap<>();
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        String simpleConsentMapString =
            sharedPreferences.getString(SIMPLE_CONSENT_MAP, null);
        if (simpleConsentMapString != null) {
            try {
                JSONObject simpleConsentMapJSON = new JSONObject(simpleConsentMapString);
                Iterator<String> keys = simpleConsentMapJSON.keys();
                while (keys.hasNext()) {
                    String sdkName = keys.next();
                    // valueOf throws IllegalArgumentException for a stored name that is not an
                    // AdNetwork constant, which ends the loop through the catch below.
                    AdNetwork adNetwork = AdNetwork.valueOf(sdkName);
                    JSONObject value = simpleConsentMapJSON.getJSONObject(sdkName);
                    // Stored networks that are no longer registered are skipped instead of causing
                    // a failure.
                    if (getNonIABAdNetworks().contains(adNetwork)) {
                        simpleConsentMap.put(
                            adNetwork,
                            new Pair<>(
                                value.getBoolean(JSON_ENABLED_KEY),
                                value.getLong(JSON_DECISION_TIME_KEY)
                            )
                        );
                    }
                }
            } catch (Exception e) {
                // Reached for JSON errors and for the valueOf failure alike; entries already put
                // remain in the returned map, and the rest are lost.
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(
                        NonIABVendorlistProvider.class,
                        "Exception when reading simple consent map",
                        e
                    );
                }
            }
        }

        return simpleConsentMap;
    }

    // Only writes values in simpleConsentMap, pass in existing map from read.. if merging needed
    public static void storeSimpleConsentMap(
        Map<AdNetwork, Pair<Boolean, Long>> simpleConsentMap,
        SharedPreferences sharedPreferences
    ) throws JSONException {
        // For example, ADMOB mapped to (true, 1000) becomes
        // {"ADMOB":{"enabled":true,"decision_time":1000}}.
        JSONObject simpleConsentMapJSON = new JSONObject();
        for (Map.Entry<AdNetwork, Pair<Boolean, Long>> entry : simpleConsentMap.entrySet()) {
            JSONObject value = new JSONObject();
            value.put(JSON_ENABLED_KEY, entry.getValue().first);
            value.put(JSON_DECISION_TIME_KEY, entry.getValue().second);
            // The reader parses keys with AdNetwork.valueOf, so this toString must yield the
            // constant's name for the entry to be read back.
            simpleConsentMapJSON.put(entry.getKey().toString(), value);
        }
        String simpleConsentMapString = simpleConsentMapJSON.toString();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SIMPLE_CONSENT_MAP, simpleConsentMapString);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new map.
        editor.apply();
    }
}
