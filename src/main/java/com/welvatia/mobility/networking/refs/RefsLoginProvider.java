/*
 * Connects the REFS account to the provider framework. Password login, SSO login, logout, password
 * reset and the user locale all go to the shared account from Refs. For SSO, the endpoint is the
 * record's REFS URL. prepareSsoCookies copies the WebView's session cookie into the native cookie
 * manager, which the note in RefsAccount.loginSso expects to have happened before that method
 * runs.
 */
package com.welvatia.mobility.networking.refs;

import android.content.Context;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.exceptions.InvalidSessionStateFoundException;
import com.welvatia.mobility.login.AbstractBaseLoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.login.WebViewCookieManager;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;

import java.util.Locale;

public class RefsLoginProvider extends AbstractBaseLoginProvider {
    private static final String REFS_COOKIE_NAME = "REFSSessionID";
    private static final String JDA_CSRF_COOKIE_NAME = "JDA-CSRF";

    @Override
    public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler handler) {
        // The REFS URL comes from Refs.getClient, which reads the signed-in user's customer
        // record.
        Refs.getAccount().login(username, password, handler);
    }

    @Override
    public void loginSso(IRequestHandler handler) {
        Refs.getAccount().loginSso(handler);
    }

    @Override
    public void logout(Context context) {
        // The base logout runs first, then the account's site data and demo date are cleared.
        super.logout(context);
        Refs.getAccount().logout();
    }

    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord) {
        return customerRecord.containsUrl(Refs.REFS_KEY);
    }

    @Override
    public boolean isSsoImplemented() {
        return true;
    }

    @Override
    public String getSsoEndpointUrl(CPSCustomerRecord customerRecord) {
        return customerRecord.getUrl(Refs.REFS_KEY);
    }

    @Override
    public void prepareSsoCookies(String endpointUrl) throws Exception {
        WebViewCookieManager webViewCookieManager = MainApplication.getInstance().getWebViewCookieManager();

        // Ensure that the REFSSessionID cookie value exists
        String refsCookieString = webViewCookieManager.getCookie(endpointUrl, REFS_COOKIE_NAME);
        if (refsCookieString == null) {
            // A missing session cookie means the SSO session did not complete, and the exception
            // stops the cookie from being copied.
            throw new InvalidSessionStateFoundException("Failed to retrieve REFSSessionID cookie from SSO WebView.");
        }

        // Expire the WebView's JDA-CSRF cookie if it has one
        String csrfCookieString = webViewCookieManager.getCookie(endpointUrl, JDA_CSRF_COOKIE_NAME);
        if (csrfCookieString != null) {
            webViewCookieManager.setCookie(endpointUrl, JDA_CSRF_COOKIE_NAME, "");
        }

        // Split the "REFSSessionID=value" cookie string to get its value, which may hold "="
        String[] refsCookieArray = refsCookieString.split("=", 2);

        // Add the cookie to the native CookieManager
        MainApplication.getInstance().getNativeCookieManager()
                .setCookie(endpointUrl, REFS_COOKIE_NAME, refsCookieArray[1]);
    }

    @Override
    public String getSsoUsernameJsRequestString() {
        // A JavaScript expression that reads the USERNAME value from the page's RP.globals object.
        return "RP.globals.getValue('USERNAME')";
    }

    @Override
    public void resetPassword(String oldPassword, String newPassword, CPSCustomerRecord customerRecord, IRequestHandler handler) {
        Refs.getAccount().resetPassword(oldPassword, newPassword, handler);
    }

    @Override
    public Locale getUserLocale() {
        // Returns the device default until a REFS locale has been loaded.
        return Refs.getAccount().getLocale();
    }
}
