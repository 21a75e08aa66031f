// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the engine and the plug-ins of config.xml, and routes the page's cordova.exec calls to
 * the plug-in of the named service.
 */
public class CordovaWebViewImpl implements CordovaWebView {
    private static final String TAG = "CordovaWebViewImpl";

    private final CordovaWebViewEngine engine;
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
    private CordovaInterface cordova;

    public CordovaWebViewImpl(CordovaWebViewEngine engine) {
        this.engine = engine;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        this.cordova = cordova;
        this.pluginEntries = pluginEntries;
        engine.init(this, cordova);
        // Every listed plug-in is created here at init, whereas Cordova's PluginManager creates
        // most plug-ins on first use and only those marked onload at start.
        createPlugins();
    }

    private void createPlugins() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        plugins.clear();
        for (PluginEntry entry : pluginEntries) {
            try {
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
                plugin.privateInitialize(cordova, this);
                plugins.put(entry.service, plugin);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create plug-in " + entry.pluginClass, e);
            }
        }
    }

    public CordovaPlugin getPlugin(String service) {
        return plugins.get(service);
    }

    /**
     * Called by the page's cordova.exec. An unknown service or action, or arguments the plug-in
     * cannot read, answer an error result.
     */
    public void exec(String service, String action, String callbackId, String argumentsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(argumentsJson), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    /**
     * Runs the script in the page, on the UI thread.
     */
    public void sendJavascript(final String statement) {
        // The statement runs at once as a javascript: URL, whereas Cordova's sendJavascript adds
        // it to the native-to-JS message queue.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                engine.loadUrl("javascript:" + statement);
            }
        });
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public void loadUrlIntoView(String url, boolean recreatePlugins) {
        if (recreatePlugins) {
            createPlugins();
        }
        engine.loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url);
    }

    @Override
    public void handlePause(boolean keepRunning) {
        engine.setPaused(true);
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(keepRunning);
        }
    }

    @Override
    public void handleResume(boolean keepRunning) {
        engine.setPaused(false);
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onResume(keepRunning);
        }
    }

    @Override
    public void handleDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        plugins.clear();
        engine.destroy();
    }
}
