/*
 * Detailed consent collected by AATKit's own dialog and kept in the default shared preferences.
 * When it is configured and no consent string is stored, it asks the delegate for user interface.
 * The app then calls presentConsentDialog, which passes its completion to ConsentActivity through
 * a static field and starts that activity with a language picked from the supported list. Non-IAB
 * networks are answered from the stored simple consent map, and all others from the stored string
 * through DetailedConsent.
 */
package com.taltator.addapptr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.taltator.addapptr.consent.NonIABVendorlistProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Detailed consent that AATKit asks the user for in its own consent dialog
 */
public class ManagedConsent extends DetailedConsent {

    public interface ManagedConsentDelegate {
        void managedConsentNeedsUserInterface(ManagedConsent managedConsent);
    }

    public enum Language {
        BULGARIAN("bg"), CROATIAN("hr"), CZECH("cs"), DANISH("da"), DUTCH("nl"), ESTONIAN("et"),
        ENGLISH("en"), FINNISH("fi"), FRENCH("fr"), GERMAN("de"), GREEK("el"), HUNGARIAN("hu"),
        IRISH("ga"), ITALIAN("it"), LATVIAN("lv"), LITHUANIAN("lt"), MALTESE("mt"), POLISH("pl"),
        PORTUGUESE("pt"), ROMANIAN("ro"), SLOVAK("sk"), SLOVENIAN("sl"), SPANISH("es"), SWEDISH("sv");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        String getCode() {
            return code;
        }
    }

    private final ManagedConsentDelegate delegate;
    /**
     * Defaults to every language. The setter copies the given list, so later changes to the
     * caller's list have no effect.
     */
    private List<Language> supportedLanguages = Arrays.asList(Language.values());

    public ManagedConsent(ManagedConsentDelegate delegate) {
        this.delegate = delegate;
    }

    public void setSupportedLanguages(List<Language> supportedLanguages) {
        this.supportedLanguages = new ArrayList<>(supportedLanguages);
    }

    /**
     * The device's language when it is supported, else English.
     */
    String getDialogLanguage() {
        String deviceLanguage = Locale.getDefault().getLanguage();
        for (Language language : supportedLanguages) {
            if (language.getCode().equals(deviceLanguage)) {
                // For example, a device in "de" gets "de" while GERMAN is supported. If GERMAN is
                // left out of the list, it falls back to "en", even when ENGLISH is not in the
                // list either.
                return deviceLanguage;
            }
        }
        return Language.ENGLISH.getCode();
    }

    public void presentConsentDialog(Activity activity, Runnable onCompletion) {
        // The completion sits in a static field, so a second call before the first dialog saves
        // replaces the first completion.
        ConsentActivity.onCompletion = onCompletion;
        Intent intent = new Intent(activity, ConsentActivity.class);
        intent.putExtra(ConsentActivity.LANGUAGE_EXTRA, getDialogLanguage());
        activity.startActivity(intent);
    }

    @Override
    void onConfigured(Context context) {
        // A string stored by any CMP under the same key also counts, and then the delegate is not
        // asked.
        if (storedConsentString(context) == null) {
            delegate.managedConsentNeedsUserInterface(this);
        }
    }

    @Override
    String getConsentString(Context context) {
        return storedConsentString(context);
    }

    /**
     * Non-IAB networks answer from the simple consent map that the dialog stored, the others from
     * the stored consent string.
     */
    @Override
    AATKit.Consent getConsentForNetwork(Context context, AdNetwork network) {
        if (NonIABVendorlistProvider.getNonIABAdNetworks().contains(network)) {
            Map<AdNetwork, Pair<Boolean, Long>> simpleConsents = NonIABVendorlistProvider.readStoredSimpleConsentMap(context);
            Pair<Boolean, Long> decision = simpleConsents.get(network);
            // For example, a non-IAB network answers UNKNOWN before the dialog has ever been
            // saved.
            if (decision == null) {
                return AATKit.Consent.UNKNOWN;
            }
            return decision.first ? AATKit.Consent.OBTAINED : AATKit.Consent.WITHHELD;
        }
        // Other networks get OBTAINED or WITHHELD from purpose 1 of the stored string, or UNKNOWN
        // when none is stored.
        return super.getConsentForNetwork(context, network);
    }
}
