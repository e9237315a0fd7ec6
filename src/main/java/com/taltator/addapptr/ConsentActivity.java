/*
 * Shows a consent dialog built from a downloaded vendor list, then stores what the user chose.
 * onCreate starts the download, and the provider calls back onVendorlistReady or
 * onFailedToGetVendorlist. onVendorlistReady fills the list with IAB purposes, one non-IAB purpose
 * and features, and wires the buttons. Saving stores the IAB consent under the default shared
 * preferences and one simple decision per non-IAB network, then finishes and runs the static
 * onCompletion that ManagedConsent set before starting the activity. consentData and nonIABPurpose
 * are set only when the list arrives, so saving and the detail dialogs depend on that callback
 * having run first.
 */
package com.taltator.addapptr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.taltator.addapptr.consent.ConsentActivityListAdapter;
import com.taltator.addapptr.consent.EncodedIABConsent;
import com.taltator.addapptr.consent.Feature;
import com.taltator.addapptr.consent.IABVendorlistProvider;
import com.taltator.addapptr.consent.IABVendorsListDialog;
import com.taltator.addapptr.consent.NonIABVendor;
import com.taltator.addapptr.consent.NonIABVendorlistProvider;
import com.taltator.addapptr.consent.Purpose;
import com.taltator.addapptr.module.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The managed consent dialog: purposes with switches, features, and the vendor lists behind them.
 * Saving stores the IAB consent and the non-IAB simple consent, then runs the completion.
 */
public class ConsentActivity extends Activity implements IABVendorlistProvider.Delegate {

    /**
     * Intent extra carrying the language code that ManagedConsent chose.
     */
    static final String LANGUAGE_EXTRA = "language";
    private static final int CONSENT_SCREEN_ID = 1;
    /**
     * Id of the single non-IAB purpose built in onVendorlistReady.
     */
    private static final int NON_IAB_PURPOSE_ID = 0;

    /**
     * Run once the user has saved; set by ManagedConsent before it starts this activity.
     */
    static Runnable onCompletion;

    /**
     * Stays null until onVendorlistReady runs, and save and the detail dialogs read it.
     */
    private IABVendorlistProvider.IABConsentData consentData;
    private Purpose nonIABPurpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aatkit_consent_activity);
        String language = getIntent().getStringExtra(LANGUAGE_EXTRA);
        // With no language extra the list is requested in English.
        new IABVendorlistProvider(this).downloadTranslatedVendorlist(language == null ? "en" : language, false);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onVendorlistReady(IABVendorlistProvider.IABConsentData consentData) {
        this.consentData = consentData;
        nonIABPurpose = new Purpose(NON_IAB_PURPOSE_ID, false, getString(R.string.aatkit_cmp_non_iab_purpose),
                getString(R.string.aatkit_cmp_non_iab_purpose_description));
        // save writes one shared decision for all non-IAB networks, so the first stored value
        // restores the switch. With nothing stored, the purpose keeps its default of enabled.
        Map<AdNetwork, Pair<Boolean, Long>> storedSimpleConsents = NonIABVendorlistProvider.readStoredSimpleConsentMap(this);
        if (!storedSimpleConsents.isEmpty()) {
            nonIABPurpose.setEnabled(storedSimpleConsents.values().iterator().next().first);
        }

        // The list order is IAB purposes, then the non-IAB purpose, then features.
        List<ConsentActivityListAdapter.Element> elements = new ArrayList<>();
        elements.addAll(consentData.getPurposes());
        elements.add(nonIABPurpose);
        elements.addAll(consentData.getFeatures());
        ((ListView) findViewById(R.id.consentListView)).setAdapter(new ConsentActivityListAdapter(this, elements));

        // The buttons get listeners only here, so they do nothing until the vendor list has
        // arrived.
        findViewById(R.id.vendorsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IABVendorsListDialog.showUnfiltered(ConsentActivity.this, getString(R.string.aatkit_cmp_vendors),
                        getString(R.string.aatkit_cmp_privacy_policy), ConsentActivity.this.consentData.getVendors());
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onFailedToGetVendorlist() {
        if (Logger.isLoggable(Log.ERROR)) {
            Logger.e(this, "No vendor list, the consent dialog can not be shown.");
        }
        finish();
    }

    public void showPurposeDetailsDialog(Purpose purpose) {
        IABVendorsListDialog.showFilteredByPurpose(this, consentData.getVendors(), purpose);
    }

    public void showFeatureDetailsDialog(Feature feature) {
        IABVendorsListDialog.showFilteredByFeature(this, consentData.getVendors(), feature);
    }

    public void showSimpleConsentDetailsDialog() {
        ListView listView = new ListView(this);
        listView.setAdapter(new NonIABVendor.ListAdapter(this));
        new AlertDialog.Builder(this)
                .setTitle(R.string.aatkit_cmp_non_iab_purpose)
                .setView(listView)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    private void save() {
        // The consent string is stored under DetailedConsent.CONSENT_STRING_KEY, the key
        // storedConsentString reads, so ManagedConsent and ConsentAutomatic answer from what is
        // saved here. The parsed purpose and vendor forms are stored next to it.
        EncodedIABConsent encodedConsent = new EncodedIABConsent(CONSENT_SCREEN_ID, consentData);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply updates the in-memory preferences at once and writes to disk later, so reads in
        // this process see the new values immediately.
        preferences.edit()
                .putString(DetailedConsent.CONSENT_STRING_KEY, encodedConsent.getEncodedConsentString())
                .putString("IABConsent_ParsedPurposeConsents", encodedConsent.getParsedPurposes())
                .putString("IABConsent_ParsedVendorConsents", encodedConsent.getParsedVendors())
                .apply();

        // Every non-IAB network gets the non-IAB switch's value with the same timestamp.
        Map<AdNetwork, Pair<Boolean, Long>> simpleConsents = new HashMap<>();
        long now = System.currentTimeMillis();
        for (AdNetwork network : NonIABVendorlistProvider.getNonIABAdNetworks()) {
            simpleConsents.put(network, new Pair<>(nonIABPurpose.isEnabled(), now));
        }
        // A failed store is only logged. The IAB part stays saved and the dialog still closes.
        try {
            NonIABVendorlistProvider.storeSimpleConsentMap(simpleConsents, preferences);
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to store the simple consent map", e);
            }
        }

        finish();
        // The static field is read and cleared before running, so each completion runs at most
        // once and a later dialog can't rerun it.
        Runnable completion = onCompletion;
        onCompletion = null;
        if (completion != null) {
            completion.run();
        }
    }
}
