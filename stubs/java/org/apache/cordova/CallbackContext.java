// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONObject;

/**
 * Sends a plug-in's results for one cordova.exec call back to the page. Once a result without
 * keepCallback has gone, later ones are dropped.
 */
public class CallbackContext {
    private static final String TAG = "CallbackContext";

    private final String callbackId;
    private final CordovaWebViewImpl webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebViewImpl webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                Log.w(TAG, "Dropped a second result for " + callbackId);
                return;
            }
            finished = !pluginResult.getKeepCallback();
        }
        boolean success = pluginResult.getStatus() == PluginResult.Status.OK
                || pluginResult.getStatus() == PluginResult.Status.NO_RESULT;
        webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + success + "," + pluginResult.getStatus().ordinal() + ",["
                + pluginResult.getEncodedMessage() + "]," + pluginResult.getKeepCallback() + ");");
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
