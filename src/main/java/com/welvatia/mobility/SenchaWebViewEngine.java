package com.welvatia.mobility;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 *
 *
 * A custom engine for Sencha that disables the default WebView back navigation.
 *
 */
public class SenchaWebViewEngine extends SystemWebViewEngine
{
    public SenchaWebViewEngine(Context context, CordovaPreferences preferences)
    {
        super(context, preferences);
    }

    /**
     * Both methods report no history, so WebView back navigation never happens through this
     * engine.
     */
    @Override
    public boolean canGoBack()
    {
        return false;
    }

    @Override
    public boolean goBack()
    {
        return false;
    }
}
