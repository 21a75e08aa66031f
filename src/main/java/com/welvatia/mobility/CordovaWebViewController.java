package com.welvatia.mobility;

import org.apache.cordova.CordovaWebView;

/**
 * Builds the shared Cordova view for an {@link ApplicationActivity} and publishes it.
 */
public interface CordovaWebViewController
{
    void initializeWebView(ApplicationActivity applicationActivity);

    void setWebView(CordovaWebView webView);
}
