// Stand-in for the InLoco ads SDK (not served by any registry here): why a request failed.
package com.inlocomedia.android.ads;

public final class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError: " + message;
    }
}
