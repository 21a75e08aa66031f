// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.view.View;

import java.util.List;

/**
 * The web view that hosts the page and its plug-ins.
 */
public interface CordovaWebView {
    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    View getView();

    /**
     * Loads the URL; when recreatePlugins is true the plug-ins are destroyed and created anew first.
     */
    void loadUrlIntoView(String url, boolean recreatePlugins);

    void loadUrl(String url);

    void handlePause(boolean keepRunning);

    void handleResume(boolean keepRunning);

    void handleDestroy();
}
