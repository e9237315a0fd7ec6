package com.smartadserver.android.library.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote log node describing an Open Measurement verification
 */
public class SASLogOpenMeasurementNode extends SCSLogNode {

    public enum ImplementationType {
        NATIVE, WEBVIEW
    }

    private final String vendor;
    private final String scriptUrl;
    private final ImplementationType implementationType;

    public SASLogOpenMeasurementNode(String vendor, String scriptUrl, ImplementationType implementationType) {
        this.vendor = vendor;
        this.scriptUrl = scriptUrl;
        this.implementationType = implementationType;
    }

    @Override
    public JSONObject getJSONObject() {
        Map<String, Object> map = new HashMap<>();
        map.put("vendor", vendor);
        map.put("scriptUrl", scriptUrl);
        map.put("implementationType", implementationType == null ? null : implementationType.name().toLowerCase());
        try {
            return SCSUtil.mapToSortedJSONObject(map);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getName() {
        return "openMeasurement";
    }
}
