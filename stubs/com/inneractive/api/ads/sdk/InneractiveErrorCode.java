// Stand-in for the Inneractive ads SDK (not served by any registry here): why a load failed.
package com.inneractive.api.ads.sdk;

public enum InneractiveErrorCode {
    SDK_NOT_INITIALIZED
}
