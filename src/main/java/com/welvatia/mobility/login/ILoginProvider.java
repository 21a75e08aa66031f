package com.welvatia.mobility.login;

import android.content.Context;
import android.webkit.WebView;

import com.welvatia.mobility.networking.cps.CPSCustomerRecord;

import java.util.Locale;

/**
 * Provides methods for logging in, and single sign on functionalities.
 */
public interface ILoginProvider
{
    /* Whether the current login provider supports single sign-on. */
    boolean isSsoImplemented();

    /**
     * Make a request to retrieve the single sign-on username.
     *
     * @param requestHandler
     *        : The handler for responding to various events
     */
    void requestSsoUsername(SsoUsernameLoginFragment.IUsernameRequestHandler requestHandler);

    /**
     * Perform login using single sign on.
     *
     * @param requestHandler
     *        : The handler for responding to various events
     */
    void loginSso(IRequestHandler requestHandler);

    /**
     * Logout of the login provider.
     *
     * @param context The application context
     */
    void logout(Context context);

    /**
     * Prepare the cookies to be added to the login cookie manager.
     *
     * @param endpointUrl The SSO endpoint URL whose cookies are used for login.
     * @throws Exception thrown if the cookies cannot be prepared.
     */
    void prepareSsoCookies(String endpointUrl) throws Exception;


    /**
     * Determine if the customer record is valid for single sign-on with this login provider.
     *
     * @param customerRecord the customer record to be verified.
     * @return true if the record can be used with this login provider; false otherwise.
     */
    boolean isValidSsoCustomerRecord(CPSCustomerRecord customerRecord);

    /**
     * Determine if the customer record is valid for this login provider.
     *
     * @param customerRecord the customer record to be verified.
     * @return true if the record can be used with this login provider; false otherwise.
     */
    boolean isValidCustomerRecord(CPSCustomerRecord customerRecord);

    /**
     * Send a login request to the server with the username and password information.
     *
     * @param username
     *            Username or email for the account to log into
     * @param password
     *            Password for the account to log into
     * @param customerRecord
     *            object containing the customer record that needs to be saved
     * @param requestHandler
     *            The handler for responding to various events
     */
    void login(String username, String password, CPSCustomerRecord customerRecord,
               IRequestHandler requestHandler);

    /**
     * Send the old and the new password to reset password.
     *
     * @param oldPassword : old password obtained from the user.
     * @param newPassword : new password obtained from the user.
     * @param customerRecord : customer record object obtained from CPS.
     * @param requestHandler : handler for responding to various events.
     */
    void resetPassword(String oldPassword, String newPassword,
                       CPSCustomerRecord customerRecord, IRequestHandler requestHandler);

    /**
     * Generate a custom user agent if applicable.
     *
     * @return userAgent string
     */
    String getSsoUserAgent(WebView webView);

    /**
     * Obtain the full url for the ssoEndpoint.
     *
     * @return the sso endpoint for standard authentication.
     */
    String getSsoEndpointUrl(CPSCustomerRecord customerRecord);

    /**
     * Get the string used to access the value of the username returned
     * by the SSO endpoint's sso page.
     * @return JS string.
     */
    String getSsoUsernameJsRequestString();

    /**
     * Get the locale to be used by URLs and resources.
     * @return The locale to use.
     */
    Locale getUserLocale();
}
