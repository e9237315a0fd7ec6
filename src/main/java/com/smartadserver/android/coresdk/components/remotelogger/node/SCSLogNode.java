package com.smartadserver.android.coresdk.components.remotelogger.node;

import org.json.JSONObject;

/**
 * One named part of a remote log record
 */
public abstract class SCSLogNode {

    public abstract JSONObject getJSONObject();

    public abstract String getName();
}
