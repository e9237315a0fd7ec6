package com.smartadserver.android.library.components.remotelogger;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.library.components.remotelogger.node.SASLogOpenMeasurementNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the library's remote log records. There is no remote collector here: each record is
 * handed to {@link SCSLog}, where it can be read.
 */
public class SASRemoteLoggerManager {

    private static final String TAG = "SASRemoteLoggerManager";

    /**
     * @param sendToRemoteCollector whether records would also go to the remote collector, which
     *                              is not part of this build: every record is logged either way
     */
    public SASRemoteLoggerManager(boolean sendToRemoteCollector) {
    }

    public void logOMInfo(String vendor, String scriptUrl, SASLogOpenMeasurementNode.ImplementationType implementationType) {
        log("info", null, new SASLogOpenMeasurementNode(vendor, scriptUrl, implementationType));
    }

    public void logOMAPIError(Exception exception, String vendor, String scriptUrl, SASLogOpenMeasurementNode.ImplementationType implementationType) {
        log("error", exception.getMessage(), new SASLogOpenMeasurementNode(vendor, scriptUrl, implementationType));
    }

    private void log(String level, String message, SCSLogNode... nodes) {
        JSONObject record = new JSONObject();
        try {
            record.put("level", level);
            record.put("message", message);
            for (SCSLogNode node : nodes) {
                record.put(node.getName(), node.getJSONObject());
            }
        } catch (JSONException e) {
            SCSLog.getSharedInstance().logDebug(TAG, "Error while creating the log record");
            return;
        }
        SCSLog.getSharedInstance().logDebug(TAG, record.toString());
    }
}
