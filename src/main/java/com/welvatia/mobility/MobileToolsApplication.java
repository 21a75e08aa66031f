/*
 * Holds static, process-wide state for the hybrid app shell: launch settings, the single shared
 * Cordova WebView, a route-to-fragment map and the analytics proxy. launch has to run first,
 * because it creates the analytics proxy that navigateToRoute calls unconditionally and registers
 * the logout observer. The shared view goes through a cycle. A controller stores it through
 * setSharedCordovaWebView. loadWebView loads the index page and resets the injection flag.
 * injectCordova then adds cordova.js once for that page. navigateToRoute only drives the page's
 * hash after that injection. On logout the observer destroys the view, empties the route map and
 * resets the embedded-code fall-back flag.
 */
package com.welvatia.mobility;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.welvatia.mobility.analytics.AnalyticsProxy;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSHttpClient;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;
import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;

/**
 *
 *
 * Provide convenience static accessors for the bits of state the {@link com.welvatia.mobility.ApplicationActivity}
 * needs to run.
 *
 */
public class MobileToolsApplication implements INotificationObserver
{
    /**
     * How a screen's orientation is constrained; _orientation starts at NOT_FORCED until
     * setForcedOrientation changes it.
     */
    public enum Orientation
    {
        NOT_FORCED,
        FORCED_PORTRAIT,
        FORCED_LANDSCAPE
    }

    /**
     * Values for the client mode; getClientMode reports CLIENT_MODE_MIN whenever embedded app code
     * is in use, whatever setClientMode stored.
     */
    public static final String CLIENT_MODE_SRC = "src";
    public static final String CLIENT_MODE_DEBUG = "debug";
    public static final String CLIENT_MODE_MIN = "min";

    private static boolean _rememberMeEnabled;

    private static boolean _rememberMeSecurityRequired;

    private static boolean _delayAppRequestConfig;

    private static String _appName;

    private static String _appTitle;

    private static String _mpdtAppName;

    private static String _activeRoute;

    private static final String TAG = MobileToolsApplication.class.getSimpleName();

    private static AnalyticsProxy _analyticsProxy;

    private static boolean _analyticsEnabled;

    private static String _clientMode;

    /**
     * Gives the mode its default of CLIENT_MODE_MIN before any setter runs.
     */
    static
    {
        _clientMode = MobileToolsApplication.CLIENT_MODE_MIN;
    }

    /**
     * True once injectCordova has run for the current page load. loadWebView sets it back to
     * false, and navigateToRoute only changes the page hash while it is true.
     */
    private static boolean _hasInjectedCordova;

    private static boolean _useEmbeddedAppCode;

    private static String _appCodeRefsUrl;

    /**
     * Starts from the client's constant and stays there unless setProvisioningBaseUrl replaces it.
     */
    private static String _provisioningBaseUrl = CPSHttpClient.PROVISIONING_BASE_URL;

    private static boolean _useLocalTabsJson;

    private static Orientation _orientation = Orientation.NOT_FORCED;

    private static boolean _useVerboseLoginCopyright = true;

    // <Fragments>
    //      Keep track of the SenchaWebViewFragments that have been created for each route.
    //      Keyed based on route.
    // </Fragments>
    private static Map<String, SenchaWebViewFragment> _fragmentsKeyedOnRoute = new HashMap<String, SenchaWebViewFragment>();

    /**
     * The one CordovaWebView shared by all route fragments. It is null until a controller sets it,
     * and null again after clearWebView.
     */
    private static CordovaWebView _sharedCordovaWebView;

    // <needsToLoadPlugins>
    //      Whether the next load of the index page should also load the Cordova plugins.
    //      Cleared after the page has been loaded once.
    // </needsToLoadPlugins>
    private static boolean _needsToLoadPlugins;

    private static CordovaWebViewController _cordovaWebViewController;

    private static MobileToolsApplication _logoutObserver;

    public static void launch( HybridApplication application, String appTitle )
    {
        // * * * * *
        //  Set the shared Google Analytics handler.
        // * * * * *
        _analyticsProxy = new AnalyticsProxy();

        // A login provider already on the account is kept; a RefsLoginProvider is installed only
        // when none is set.
        if (application.getUserAccount().getLoginProvider() == null)
        {
            application.getUserAccount().setLoginProvider(new RefsLoginProvider());
        }

        // * * * * *
        //  We need to configure our appName
        // * * * * *
        final CordovaConfigNameParser parser = new CordovaConfigNameParser();

        // The state it clears on logout is static and shared by every instance. NotificationCenter
        // holds observers weakly, so the instance is kept here.
        _logoutObserver = new MobileToolsApplication();
        NotificationCenter.addObserver(_logoutObserver, UserAccount.MFUSER_ACCOUNT_LOGGED_OUT);

        // The name parsed from the Cordova config; getMpdtAppName falls back to it when no
        // override is set.
        _appName = parser.parseAppName(application);
        _appTitle = appTitle;
    }

    public static String getClientMode()
    {
        if(_useEmbeddedAppCode)
        {
            return CLIENT_MODE_MIN;
        }
        else
        {
            return _clientMode;
        }
    }

    public static void setClientMode(String clientMode)
    {
        MobileToolsApplication._clientMode = clientMode;
    }

    public static String getActiveRoute()
    {
        return _activeRoute;
    }

    /**
     * The route is stored even when the page can't be driven yet, so getActiveRoute always
     * reflects the latest request, and fragments compare against it.
     */
    public static void navigateToRoute(String route)
    {
        _activeRoute = route;

        // * * * * *
        //  If the webview injection has already been done, drive Sencha Touch's navigation now.
        // * * * * *
        if (_hasInjectedCordova)
        {
            final StringBuilder jsIndexChangeFunctionStringBuffer = new StringBuilder();
            // For the route "home" this builds (function() { window.location.hash = 'home'; }());
            // executeJavascriptInWebView then prefixes it with javascript:. If the shared view is
            // null, nothing runs.
            jsIndexChangeFunctionStringBuffer.append("(function() { window.location.hash = '");
            jsIndexChangeFunctionStringBuffer.append(route);
            jsIndexChangeFunctionStringBuffer.append("'; }());");
            executeJavascriptInWebView(jsIndexChangeFunctionStringBuffer.toString(), MobileToolsApplication.getSharedCordovaWebView());
        }

        // * * * * *
        //  Analytics
        // * * * * *
        //  Set custom dimension on Google Analytics
        //
        final String customerId = MainApplication.getInstance().getUserAccount().getCustomerRecord().getCustomerIdentifier();
        // Needs _analyticsProxy to exist, which only happens through launch or
        // setGoogleAnalyticsWrapper. The customer ID comes from the current user's customer
        // record.
        _analyticsProxy.setCustomerId(customerId);
        _analyticsProxy.sendCustomDimension(R.integer.CUSTOMER_ID_DIMENSON, customerId);

        // * * * * *
        //  Send event on Google Analytics
        //
        final String message = route + " has been selected.";
        // Sends an event with category "Tab", a message such as "home has been selected." and the
        // value 1.
        _analyticsProxy.sendEvent("Tab", message, 1L);
        Log.v(TAG, "GoogleAnalytics: sendEvent 'Tab - " + message + " - 1'");
    }

    public static void setAnalyticsEnabled(boolean analyticsEnabled)
    {
        _analyticsEnabled = analyticsEnabled;
    }

    public static boolean isAnalyticsEnabled()
    {
        return _analyticsEnabled;
    }

    public static String getAppCodeRefsUrl()
    {
        return _appCodeRefsUrl;
    }

    public static void setAppCodeRefsUrl(String appCodeRefsUrl)
    {
        _appCodeRefsUrl = appCodeRefsUrl;
    }

    /**
     * The address that customer IDs are looked up under. Defaults to CPSHttpClient.PROVISIONING_BASE_URL.
     */
    public static String getProvisioningBaseUrl()
    {
        return _provisioningBaseUrl;
    }

    public static void setProvisioningBaseUrl(String provisioningBaseUrl)
    {
        _provisioningBaseUrl = provisioningBaseUrl;
    }

    public static boolean isUseEmbeddedAppCode()
    {
        return _useEmbeddedAppCode;
    }

    public static void setUseEmbeddedAppCode(boolean useEmbeddedAppCode)
    {
        _useEmbeddedAppCode = useEmbeddedAppCode;
    }

    public static boolean isUseLocalTabsJson()
    {
        return _useLocalTabsJson;
    }

    public static void setUseLocalTabsJson(boolean useLocalTabsJson)
    {
        _useLocalTabsJson = useLocalTabsJson;
    }

    public static boolean isUseVerboseLoginCopyright()
    {
        return _useVerboseLoginCopyright;
    }

    public static void setUseVerboseLoginCopyright(boolean useVerboseLoginCopyright)
    {
        _useVerboseLoginCopyright = useVerboseLoginCopyright;
    }

    public static boolean isDelayAppRequestConfig()
    {
        return _delayAppRequestConfig;
    }

    public static void setDelayAppRequestConfig( boolean delayAppRequestConfig )
    {
        _delayAppRequestConfig = delayAppRequestConfig;
    }

    public static String getAppName()
    {
        return _appName;
    }

    /**
     * Returns the override when one is set, otherwise the name parsed at launch; passing null to
     * setMpdtAppName restores the fall-back.
     */
    public static String getMpdtAppName()
    {
        if (_mpdtAppName == null)
        {
            return _appName;
        }
        else
        {
            return _mpdtAppName;
        }
    }

    public static void setMpdtAppName(String mpdtAppName)
    {
        _mpdtAppName = mpdtAppName;
    }

    public static String getAppTitle()
    {
        return _appTitle;
    }

    public static CordovaWebView getSharedCordovaWebView()
    {
        return _sharedCordovaWebView;
    }

    public static void setSharedCordovaWebView(CordovaWebView sharedCordovaWebView)
    {
        _sharedCordovaWebView = sharedCordovaWebView;
    }

    public static void setFragmentForRoute(SenchaWebViewFragment fragment, String route)
    {
        // Keyed on route, so a later fragment for the same route replaces the earlier entry.
        _fragmentsKeyedOnRoute.put(route, fragment);
    }

    public static SenchaWebViewFragment fragmentForRoute(String route)
    {
        // Returns null for a route never registered, or for any route after logout has cleared the
        // map.
        return _fragmentsKeyedOnRoute.get(route);
    }

    /**
     * Runs script by loading a javascript: URL into the given view. A null view is skipped
     * silently, for example after clearWebView.
     */
    public static void executeJavascriptInWebView(String javascriptToExecute, CordovaWebView cordovaWebView)
    {
        if (cordovaWebView != null)
        {
            final StringBuilder javascriptToExecuteStringBuffer = new StringBuilder();
            javascriptToExecuteStringBuffer.append("javascript:");
            javascriptToExecuteStringBuffer.append(javascriptToExecute);
            cordovaWebView.loadUrl(javascriptToExecuteStringBuffer.toString());
        }
    }

    /**
     * Calls the shared view directly, so a controller must have set it first. Plugins are
     * requested only on the first load after initializeWebView raised the flag; clearing it here
     * makes later reloads skip plugin loading. Resetting _hasInjectedCordova lets injectCordova
     * add cordova.js to the newly loaded page.
     */
    public static void loadWebView( Context context )
    {
        CordovaWebView webView = MobileToolsApplication.getSharedCordovaWebView();
        String url = AppCodeManager.getUrlForIndexPage(context);

        webView.loadUrlIntoView(url, _needsToLoadPlugins);

        _needsToLoadPlugins = false;

        _hasInjectedCordova = false;
    }

    public static void injectCordova()
    {
        // The guard keeps cordova.js to one injection per page load. The flag is raised before the
        // script runs, so a second call is ignored even if the view was null and nothing ran.
        if (_hasInjectedCordova == false)
        {
            _hasInjectedCordova = true;

            //  Adds a script tag loading cordova.js from the app's assets to the page head.
            String injectionScript = "var script = document.createElement('script'); script.src = 'file:///android_asset/www/cordova.js';\u2002\u2002document.getElementsByTagName('head')[0].appendChild(script);";

            MobileToolsApplication.executeJavascriptInWebView(injectionScript, _sharedCordovaWebView);
        }
    }

    /**
     * Does nothing when no view is shared. Otherwise it detaches the view from its parent layout
     * before destroying it, so that layout no longer holds a destroyed view. It then nulls the
     * field, so getSharedCordovaWebView returns null until a controller sets a new view.
     */
    public static void clearWebView()
    {
        if (_sharedCordovaWebView != null)
        {
            View sharedCordovaWebViewView = _sharedCordovaWebView.getView();

            if (sharedCordovaWebViewView.getParent() != null)
            {
                // * * * * *
                //  Detach the WebView's view from its parent.
                // * * * * *
                ViewGroup sharedCordovaWebViewViewParent = (ViewGroup) sharedCordovaWebViewView.getParent();
                sharedCordovaWebViewViewParent.removeView(sharedCordovaWebViewView);
            }

            _sharedCordovaWebView.handleDestroy();

            _sharedCordovaWebView = null;
        }
    }

    public static void setRememberMeConfig( boolean enabled, boolean securityRequired )
    {
        _rememberMeEnabled = enabled;

        _rememberMeSecurityRequired = securityRequired;
    }

    /**
     * All three conditions must hold. For example, with Remember Me enabled, security required and
     * an insecure device, the flag is false and so is the result. The API level must also be above
     * JELLY_BEAN_MR1.
     */
    public static boolean isRememberMeEnabled()
    {
        // * * * * *
        //  The security requirement is met if it isn't required or the device is secure
        // * * * * *
        boolean flag = !_rememberMeSecurityRequired || MainApplication.getInstance().isSecure();

        // * * * * *
        //  Return whether the conditional flag for Remember Me is met AND if the device meets 'security' requirements
        // * * * * *
        return _rememberMeEnabled && flag && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static void setGoogleAnalyticsWrapper(AnalyticsProxy analyticsProxy)
    {
        _analyticsProxy = analyticsProxy;
    }

    /**
     * While no controller has been set, each call returns a new CordovaWebViewControllerImpl that
     * is not stored. A controller set through setCordovaWebViewController is returned as is.
     */
    public static CordovaWebViewController getCordovaWebViewController()
    {
        if (_cordovaWebViewController == null)
        {
            return new CordovaWebViewControllerImpl();
        }

        return _cordovaWebViewController;
    }

    public static void setCordovaWebViewController(CordovaWebViewController cordovaWebViewController)
    {
        _cordovaWebViewController = cordovaWebViewController;
    }

    public static void setNeedsToLoadPlugins(boolean needsToLoadPlugins)
    {
        _needsToLoadPlugins = needsToLoadPlugins;
    }

    /**
     * Notification names other than the logged-out one are ignored.
     */
    @Override
    public void notificationPosted(String notificationName, Object notificationDataSource, Object data)
    {
        // Logout destroys the shared view, forgets the per-route fragments and the last update's
        // fall-back, so the next customer's lookup asks for its own app config.
        if (notificationName.equals(UserAccount.MFUSER_ACCOUNT_LOGGED_OUT))
        {
            if (_sharedCordovaWebView != null)
            {
                clearWebView();
            }

            _fragmentsKeyedOnRoute.clear();
            AppCodeManager.setShouldFallBackToEmbeddedAppCode(false);
        }
    }

    public static Orientation getOrientation()
    {
        return _orientation;
    }

    public static void setForcedOrientation(Orientation orientation)
    {
        _orientation = orientation;
    }
}
