/*
 * Supplies the default answers for every ILoginProvider operation, so a subclass overrides only
 * the flows it really supports. The login, SSO login, SSO username and password reset entry points
 * all fail at once by passing the invalid-app-config message to the caller's handler. Logout
 * clears both cookie stores held by MainApplication. SSO is off by default because
 * isSsoImplemented returns false and getSsoEndpointUrl returns null, which together make
 * isValidSsoCustomerRecord false.
 */
package com.welvatia.mobility.login;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.gcp.GcpLoginProvider;

import java.util.Locale;

public abstract class AbstractBaseLoginProvider implements ILoginProvider {

    private static final String TAG = GcpLoginProvider.class.getSimpleName();

    public AbstractBaseLoginProvider() {
        super();
    }

    @Override
    public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler handler) {
        Log.e(TAG, "Current LoginProvider does not support standard authentication. Please try a different LoginProvider or change your customer record.");
        // The failure goes straight to the handler on the calling thread, so the caller's error
        // path runs without any network request being made.
        handler.requestFailed(MainApplication.getAppContext().getString(R.string.mf_error_InvalidAppConfig));
    }

    @Override
    public void loginSso(IRequestHandler handler) {
        Log.e(TAG, "Current LoginProvider does not support SSO authentication. Please try a different LoginProvider or add SSOLogin URL to the customer record.");
        handler.requestFailed(MainApplication.getAppContext().getString(R.string.mf_error_InvalidAppConfig));
    }

    @Override
    public void logout(Context context) {
        // Both stores are cleared: the native store used by HTTP connections and the WebView
        // store. If either were skipped, its auth cookies would outlive the logout.
        MainApplication.getInstance().getNativeCookieManager().clearCookies();
        MainApplication.getInstance().getWebViewCookieManager().clearCookies(context);
    }

    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord) {
        return false;
    }

    @Override
    public boolean isValidSsoCustomerRecord(CPSCustomerRecord customerRecord) {
        // All three checks must pass. With the default isSsoImplemented the check stops at false,
        // so customerRecord is never read, and even a null record gives false instead of throwing.
        return isSsoImplemented() && customerRecord.isSso() && getSsoEndpointUrl(customerRecord) != null;
    }

    @Override
    public boolean isSsoImplemented() {
        return false;
    }

    @Override
    public String getSsoEndpointUrl(CPSCustomerRecord customerRecord) {
        // A null here fails isValidSsoCustomerRecord even for a record flagged as SSO, so a
        // subclass enabling SSO must return a URL.
        return null;
    }

    @Override
    public void prepareSsoCookies(String endpointUrl) throws Exception {
        // nothing to prepare by default
    }

    @Override
    public void requestSsoUsername(SsoUsernameLoginFragment.IUsernameRequestHandler handler) {
        handler.requestFailed(MainApplication.getAppContext().getString(R.string.mf_error_InvalidAppConfig));
    }

    @Override
    public String getSsoUsernameJsRequestString() {
        return null;
    }

    @Override
    public String getSsoUserAgent(WebView webView){
        return null;
    }

    @Override
    public void resetPassword(String oldPassword, String newPassword, CPSCustomerRecord customerRecord, IRequestHandler handler){
        Log.e(TAG, "Current LoginProvider does not support password reset. Please try a different LoginProvider or change your customer record.");
        handler.requestFailed(MainApplication.getAppContext().getString(R.string.mf_error_InvalidAppConfig));
    }

    @Override
    public Locale getUserLocale() {
        // The device's default locale is used unless a subclass supplies the user's own.
        return Locale.getDefault();
    }
}
