// Stand-in for the InLoco ads SDK (not served by any registry here): one ad request.
package com.inlocomedia.android.ads;

public class AdRequest {

    private String adUnitId;

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
