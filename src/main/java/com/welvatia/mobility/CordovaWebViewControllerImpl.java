package com.welvatia.mobility;

import android.os.Build;
import android.view.View;

import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

/**
 * Builds one shared CordovaWebView and publishes it through MobileToolsApplication, so the static
 * helpers there reach the same view this controller set up.
 */
public class CordovaWebViewControllerImpl implements CordovaWebViewController
{
    private ApplicationActivity _applicationActivity;

    private CordovaWebView _sharedCordovaWebView;

    @Override
    public void initializeWebView(ApplicationActivity applicationActivity)
    {
        _applicationActivity = applicationActivity;

        // * * * * *
        //  We need to load the plugins on the first load through to use them.
        //  This will trigger us to do that.
        // * * * * *
        MobileToolsApplication.setNeedsToLoadPlugins(true);

        // * * * * *
        //  Get the config data handled by Cordova.
        // * * * * *
        final ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(_applicationActivity);
        CordovaPreferences preferences = parser.getPreferences();
        // Intent extras are given to the preferences alongside the values parsed from config.xml.
        preferences.setPreferencesBundle(_applicationActivity.getIntent().getExtras());
        List<PluginEntry> pluginEntries = parser.getPluginEntries();

        // * * * * *
        //  Set up the WebView.
        // * * * * *
        final CordovaWebViewEngine engine = new SenchaWebViewEngine(_applicationActivity, preferences);

        // The view is created only once per controller instance. Later calls run init again on the
        // same view with the freshly parsed plugin entries and preferences.
        if (_sharedCordovaWebView == null)
        {
            _sharedCordovaWebView = new CordovaWebViewImpl(engine);
        }

        _sharedCordovaWebView.init(_applicationActivity, pluginEntries, preferences);

        // Besides storing the view, setWebView makes it the view that loadWebView, injectCordova
        // and navigateToRoute act on.
        setWebView(_sharedCordovaWebView);

        //  On pre-KitKat devices and on Android 5.0/5.1 devices, the WebView is switched
        //  to a software layer to work around content flickering and artifacting.
        boolean needsPreKitKatContentFlickeringFix = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

        //  Android 5.0 (Lollipop).
        boolean needsLollipopContentArtifactingFix = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;

        //  Android 5.1 (Lollipop MR1).
        boolean needsSdk22Fix = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;

        // The software layer is used for SDK levels below 19 and for 21 and 22. Levels 19, 20 and
        // 23 or higher keep the default layer type.
        if (needsPreKitKatContentFlickeringFix || needsLollipopContentArtifactingFix ||
                needsSdk22Fix)
        {
            _sharedCordovaWebView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void setWebView(CordovaWebView webView)
    {
        _sharedCordovaWebView = webView;

        MobileToolsApplication.setSharedCordovaWebView(webView);
    }
}
