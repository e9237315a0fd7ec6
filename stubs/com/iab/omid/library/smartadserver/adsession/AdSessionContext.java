// Stand-in for the Open Measurement SDK (not served by any registry here): what a session measures.
package com.iab.omid.library.smartadserver.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {

    final Partner partner;
    final String kind;
    final List<VerificationScriptResource> verificationScriptResources;

    private AdSessionContext(Partner partner, String kind, List<VerificationScriptResource> resources) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is null");
        }
        this.partner = partner;
        this.kind = kind;
        this.verificationScriptResources = resources;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
        if (webView == null) {
            throw new IllegalArgumentException("WebView is null");
        }
        return new AdSessionContext(partner, "html", new ArrayList<VerificationScriptResource>());
    }

    /**
     * omidJsScriptContent and customReferenceData are ignored here, whereas the OM SDK keeps both
     * in the context of the session it starts.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        if (verificationScriptResources == null) {
            throw new IllegalArgumentException("Verification script resources are null");
        }
        return new AdSessionContext(partner, "native", new ArrayList<VerificationScriptResource>(verificationScriptResources));
    }
}
