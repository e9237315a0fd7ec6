// Stand-in for the Open Measurement SDK (not served by any registry here): who reports an event.
package com.iab.omid.library.smartadserver.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}
