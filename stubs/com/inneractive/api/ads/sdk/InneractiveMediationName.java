// Stand-in for the Inneractive ads SDK (not served by any registry here): who mediates the request.
package com.inneractive.api.ads.sdk;

public enum InneractiveMediationName {
    OTHER
}
