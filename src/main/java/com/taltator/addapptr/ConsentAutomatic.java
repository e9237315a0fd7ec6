package com.taltator.addapptr;

import android.content.Context;

/**
 * Detailed consent taken from the IAB consent string that another CMP stored in the default shared
 * preferences
 */
public class ConsentAutomatic extends DetailedConsent {

    @Override
    String getConsentString(Context context) {
        return storedConsentString(context);
    }
}
