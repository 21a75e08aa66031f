/*
 * Keeps one java.net CookieManager, created on first use with an accept-all policy and installed
 * as the process-wide default CookieHandler, and copies its cookies into the WebView cookie store
 * on demand. setCookie and clearCookies act only on that Java store. synchronizeWebViewCookies is
 * what carries the cookies over to WebViews, as LoginActivity does after a username login.
 */
package com.welvatia.mobility.login;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.welvatia.mobility.application.MainApplication;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class NativeCookieManager {

    private CookieManager _javaCookieManager;

    public CookieManager getCookieManager() {
        // Created lazily. A manager given through setCookieManager is returned as is and is not
        // made the default handler.
        if (_javaCookieManager == null) {
            _javaCookieManager = new CookieManager();
            _javaCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(_javaCookieManager);
        }

        return _javaCookieManager;
    }

    public void setCookieManager(CookieManager cookieManager) {
        _javaCookieManager = cookieManager;
    }

    public void synchronizeWebViewCookies(Context context) {
        List<HttpCookie> javaCookies = getCookieManager().getCookieStore().getCookies();
        // Before Lollipop, CookieSyncManager has to exist before the WebView cookie manager is
        // used, and it is synced at the end. From Lollipop on, flush does the persisting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        android.webkit.CookieManager webkitCookieManager = MainApplication.getInstance().getWebViewCookieManager().getCookieManager();
        for (HttpCookie javaCookie : javaCookies) {
            // Name, value, domain and the Secure and HttpOnly flags are copied. Path and expiry
            // are dropped from the WebView copy. HttpCookie knows HttpOnly from API 24 on.
            String cookieString = javaCookie.getName() + "=" + javaCookie.getValue() + "; domain=" + javaCookie.getDomain()
                    + (javaCookie.getSecure() ? "; secure" : "")
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && javaCookie.isHttpOnly() ? "; HttpOnly" : "");
            // The WebView entry is keyed by the cookie's domain rather than by a full URL.
            webkitCookieManager.setCookie(javaCookie.getDomain(), cookieString);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webkitCookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public void setCookie(String url, String name, String value) throws URISyntaxException {
        URI uri = new URI(url);

        HttpCookie httpCookie = new HttpCookie(name, value);

        // The cookie is scoped to the URL's host with path "/", so it covers every path on that
        // host. A malformed URL throws URISyntaxException before anything is stored.
        httpCookie.setDomain(uri.getHost());
        httpCookie.setPath("/");

        getCookieManager().getCookieStore().add(uri, httpCookie);
    }

    public void clearCookies() {
        getCookieManager().getCookieStore().removeAll();
    }

}
