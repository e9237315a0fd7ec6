package com.taltator.addapptr;

import android.content.Context;

/**
 * Detailed consent given by the app as an IAB consent string
 */
public class ConsentString extends DetailedConsent {

    private final String consentString;

    public ConsentString(String consentString) {
        this.consentString = consentString;
    }

    @Override
    String getConsentString(Context context) {
        return consentString;
    }
}
