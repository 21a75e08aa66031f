// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base class of the native plug-ins the page calls through cordova.exec.
 */
public class CordovaPlugin {
    public CordovaWebView webView;
    public CordovaInterface cordova;

    /**
     * Called by the web view once cordova and webView are set.
     */
    public final void privateInitialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
        pluginInitialize();
    }

    protected void pluginInitialize() {
    }

    /**
     * Runs an action the page asked for. Returns false for an action the plug-in does not know.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
