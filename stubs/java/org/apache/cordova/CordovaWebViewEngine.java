// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.view.View;

/**
 * The browser under a {@link CordovaWebViewImpl}.
 */
public interface CordovaWebViewEngine {
    void init(CordovaWebViewImpl parentWebView, CordovaInterface cordova);

    View getView();

    void loadUrl(String url);

    boolean canGoBack();

    boolean goBack();

    void setPaused(boolean paused);

    void destroy();
}
