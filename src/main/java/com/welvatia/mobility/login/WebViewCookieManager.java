/*
 * Wraps android.webkit.CookieManager, using the platform singleton unless another was injected
 * with setCookieManager. It clears cookies with the API suited to the SDK level, and reads and
 * writes cookies for a URL as "name=value" strings.
 */
package com.welvatia.mobility.login;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import javax.annotation.Nullable;

/**
 * Encapsulates various platform version CookieManager differences.
 *
 */
public class WebViewCookieManager {

    /**
     * Null until the first getCookieManager call; setting it to null makes the next get fall back
     * to the singleton.
     */
    private CookieManager _cookieManager;

    public WebViewCookieManager() {
    }

    public CookieManager getCookieManager() {
        if (_cookieManager == null) {
            // use default, if not overridden
            _cookieManager = CookieManager.getInstance();
        }

        return _cookieManager;
    }

    public void setCookieManager(CookieManager value) {
        _cookieManager = value;
    }

    @SuppressWarnings("deprecation")
    public void clearCookies(@Nullable Context context)
    {
        // From Lollipop on, removeAllCookies runs with no callback and flush persists the change;
        // older versions use removeAllCookie, syncing through CookieSyncManager only when a
        // context is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getCookieManager().removeAllCookies(null);
            getCookieManager().flush();
        } else {
            if (context == null) {
                getCookieManager().removeAllCookie();
            } else {
                CookieSyncManager.createInstance(context);
                getCookieManager().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
        }
    }


    /**
     * Returns name='value' type array of cookies for this URL
     *
     */
    public String[] getCookies(String url){
        String cookiesString = getCookieManager().getCookie(url);

        String[] cookies;
        if (cookiesString == null) {
            cookies = new String[0];
        } else {
            // Splits the header on ";" and trims each part, so "a=1; b=2" becomes ["a=1", "b=2"];
            // with no cookies the result is an empty array.
            cookies = cookiesString.split(";");
            
            for (int i=0; i < cookies.length; i++) {
                cookies[i] = cookies[i].trim();
            }
        }

        return cookies;
    }

    @Nullable
    public String getCookie(String url, String cookieHeaderPrefix) {
        String retVal = null;

        // Returns the whole first entry that starts with the prefix, so prefix "b=" gives "b=2"; a
        // bare prefix "a" would also match "ab=3". Returns null when nothing matches.
        for(String cookie: getCookies(url)) {
            if (cookie.startsWith(cookieHeaderPrefix)) {
                retVal = cookie;
                break;
            }
        }

        return retVal;
    }


    /**
     * Sets a name=value cookie with path "/" for this URL
     */
    public void setCookie(String url, String cookieName, String cookieValue) {
        // Name "sid" and value "x" give "sid=x; path=/"; neither part is encoded.
        String cookieHeader = String.format("%s=%s; path=/", cookieName, cookieValue);
        getCookieManager().setCookie(url, cookieHeader);
    }



}
