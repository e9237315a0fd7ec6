package com.taltator.addapptr.ad;

import android.view.View;
import android.view.ViewGroup;

import com.taltator.addapptr.AATKitNativeAd;

import java.util.HashMap;
import java.util.Map;

/**
 * An adapter whose ad comes as assets (texts and image URLs) that the app lays out itself
 */
public abstract class NativeAd extends Ad implements AATKitNativeAd {

    private final Map<String, String> assets = new HashMap<>();

    @Override
    public void attachToLayout(ViewGroup adView, View adChoices, View panelLayout) {
    }

    public String getAsset(String key) {
        return assets.get(key);
    }

    protected void setAsset(String key, String value) {
        assets.put(key, value);
    }

    @Override
    protected void unloadInternal() {
        assets.clear();
    }
}
