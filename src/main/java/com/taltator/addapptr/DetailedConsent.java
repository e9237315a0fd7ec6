package com.taltator.addapptr;

import android.content.Context;
import android.preference.PreferenceManager;

import com.taltator.addapptr.consent.tool.consent.VendorConsentDecoder;

/**
 * A detailed consent: answers per network from an IAB consent string. Set in the runtime
 * configuration, it takes precedence over the simple consent.
 */
public abstract class DetailedConsent {

    static final String CONSENT_STRING_KEY = "IABConsent_ConsentString";

    abstract String getConsentString(Context context);

    AATKit.Consent getConsentForNetwork(Context context, AdNetwork network) {
        return consentFromString(getConsentString(context));
    }

    /**
     * Called when init or reconfigure hands this consent over.
     */
    void onConfigured(Context context) {
    }

    /**
     * The consent string a CMP stored in the default shared preferences, or null.
     */
    static String storedConsentString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CONSENT_STRING_KEY, null);
    }

    /**
     * OBTAINED when the string allows purpose 1 (storage and access), WITHHELD when it does not,
     * UNKNOWN when there is no string that decodes.
     */
    static AATKit.Consent consentFromString(String consentString) {
        if (consentString == null) {
            return AATKit.Consent.UNKNOWN;
        }
        try {
            return VendorConsentDecoder.fromBase64String(consentString).isPurposeAllowed(1)
                    ? AATKit.Consent.OBTAINED : AATKit.Consent.WITHHELD;
        } catch (RuntimeException e) {
            return AATKit.Consent.UNKNOWN;
        }
    }
}
