package com.smartadserver.android.coresdk.util;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Utility methods shared by the SDK components
 */
public class SCSUtil {

    private static Handler mainLooperHandler;

    /**
     * Returns a JSONObject holding the map's entries, keys inserted in sorted order, nested maps likewise.
     */
    public static JSONObject mapToSortedJSONObject(Map<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(map).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                value = mapToSortedJSONObject((Map<String, Object>) value);
            }
            jsonObject.put(entry.getKey(), value);
        }
        return jsonObject;
    }

    public static synchronized Handler getMainLooperHandler() {
        if (mainLooperHandler == null) {
            mainLooperHandler = new Handler(Looper.getMainLooper());
        }
        return mainLooperHandler;
    }
}
