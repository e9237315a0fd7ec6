// Stand-in for the Vungle SDK (not served by any registry here): the course of a played ad.
package com.vungle.warren;

public interface PlayAdCallback {

    void onAdStart(String id);

    void onAdEnd(String id, boolean completed, boolean isCTAClicked);

    void onError(String id, Throwable throwable);
}
