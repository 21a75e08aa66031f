// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plug-in's answer to the page: a status and a message, kept as the JSON text the page receives.
 */
public class PluginResult {

    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        ILLEGAL_ACCESS_EXCEPTION,
        INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    private final Status status;
    private final String encodedMessage;
    private boolean keepCallback;

    public PluginResult(Status status) {
        this(status, status.name());
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.encodedMessage = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.encodedMessage = message.toString();
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.encodedMessage = message.toString();
    }

    public PluginResult(Status status, int i) {
        this.status = status;
        this.encodedMessage = String.valueOf(i);
    }

    public PluginResult(Status status, float f) {
        this.status = status;
        this.encodedMessage = String.valueOf(f);
    }

    public PluginResult(Status status, boolean b) {
        this.status = status;
        this.encodedMessage = String.valueOf(b);
    }

    public PluginResult(Status status, byte[] data) {
        this.status = status;
        this.encodedMessage = JSONObject.quote(Base64.encodeToString(data, Base64.NO_WRAP));
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getEncodedMessage() {
        return encodedMessage;
    }
}
