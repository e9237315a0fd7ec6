/*
 * Builds the payload of a remote-log node named "error". The constructor collects the message, the
 * optional VAST response, both integer codes and any extras into one map. It turns that map into a
 * sorted JSON object, which getJSONObject returns.
 */
package com.smartadserver.android.coresdk.components.remotelogger.node;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote log error node
 */
public class SCSLogVASTErrorNode extends SCSLogNode {
    
    /**
     * Stays null if the JSON conversion throws or yields an empty object, so getJSONObject can
     * return null.
     */
    @Nullable
    private JSONObject jsonNode;

    /**
     * Constructor
     * @param message the message
     * @param vastResponse the vast response
     * @param vastCode the vast code
     * @param smartCode the smart code
     * @param extras the smart metrics
     */
    public SCSLogVASTErrorNode(@NonNull String message, @Nullable String vastResponse, int vastCode, int smartCode, @Nullable Map<String, Object> extras) {
        Map<String, Object> map = new HashMap<>();

        map.put("message", message);
        
        // When there is no response, the key is left out instead of being stored with a null
        // value.
        if (vastResponse != null) {
            map.put("VASTResponse", vastResponse);
        }

        map.put("VASTCode", vastCode);
        map.put("smartCode", smartCode);

        if (extras != null) {
            // Extras are copied after the fixed keys, so an extra named "message", "VASTCode" or
            // "smartCode" overwrites the constructor's value.
            for (String key : extras.keySet()) {
                map.put(key, extras.get(key));
            }
        }
        
        try {
            JSONObject jsonNode = SCSUtil.mapToSortedJSONObject(map);
            // An empty object is never kept, so the payload stays null in that case.
            if (jsonNode.length() > 0) {
                this.jsonNode = jsonNode;
            }
        } catch (JSONException e) {
            SCSLog.getSharedInstance().logDebug("SCSLogVASTErrorNode","Error while creating the SCSLogVASTErrorNode");
        }
    }

    @Override
    @Nullable
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    @Override
    @NonNull
    public String getName() {
        return "error";
    }
}
