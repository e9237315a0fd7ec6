// Stand-in for the Vungle SDK (not served by any registry here): the answer to a load.
package com.vungle.warren;

public interface LoadAdCallback {

    void onAdLoad(String id);

    void onError(String id, Throwable throwable);
}
