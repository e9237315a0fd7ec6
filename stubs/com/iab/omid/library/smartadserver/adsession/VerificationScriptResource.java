// Stand-in for the Open Measurement SDK (not served by any registry here): one verification script.
package com.iab.omid.library.smartadserver.adsession;

import java.net.URL;

public final class VerificationScriptResource {

    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        if (resourceUrl == null) {
            throw new IllegalArgumentException("A verification script needs a URL");
        }
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        return new VerificationScriptResource(null, resourceUrl, null);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String vendorKey, URL resourceUrl) {
        return new VerificationScriptResource(vendorKey, resourceUrl, null);
    }

    /**
     * Only the URL is checked here; the OM SDK also throws IllegalArgumentException when vendorKey
     * or verificationParameters is null or empty.
     */
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String verificationParameters) {
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    @Override
    public String toString() {
        return (vendorKey == null ? "" : vendorKey + " ") + resourceUrl
                + (verificationParameters == null ? "" : " " + verificationParameters);
    }
}
