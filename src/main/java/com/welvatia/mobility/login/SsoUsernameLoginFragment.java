/*
 * Runs single sign-on inside a WebView. It loads the customer record's SSO URL, and once
 * SsoWebViewClient reports arrival at the provider's endpoint it hides the page and has the login
 * provider prepare cookies. It then gets the username either through a JavaScript bridge or
 * through a provider request, and logs in through the provider. Each failure on that path goes
 * through loginFailed, which clears WebView cookies and shows an error dialog before telling the
 * Listener. The host must implement Listener, which is checked in onAttach. LoginActivity answers
 * cancel and failure by switching to the customer change screen, and answers success by finishing
 * login.
 */
package com.welvatia.mobility.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.session.AppConfigManager;
import com.welvatia.mobility.session.ISessionCacheHandler;
import com.welvatia.mobility.session.SessionCacheManager;
import com.welvatia.mobility.util.ViewUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the Fragment for the SSO User Authentication Screen. This Screen loads WebView for
 * the SSO Authentication. After the WebView is logged in, this fragment will make request
 * for login username for the application.
 */
public class SsoUsernameLoginFragment extends Fragment implements
        SsoWebViewClient.Handler  {

    private static final String TAG = SsoUsernameLoginFragment.class
            .getSimpleName();

    private View indeterminateSpinner;
    private Listener listener;
    private WebView ssoWebView;
    private ILoginProvider loginProvider;
    /**
     * Set just before the username script is injected and consumed by JSInterface.setName, so a
     * setName call is accepted only once per request. It is atomic because bridge methods are
     * invoked on a WebView background thread, not the UI thread.
     */
    private final AtomicBoolean usernameRequestedFromJs = new AtomicBoolean(false);

    /**
     * On create of the fragment, this method setup the view of the fragment and loads the URL
     * for SSO.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "addJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        UserAccount userAccount = MainApplication.getInstance().getUserAccount();
        // Kept in a field because the later steps (cookie preparation, the username request and
        // loginSso) all go through the same provider.
        loginProvider = userAccount.getLoginProvider();

        // Get the SSO endpoint URL from the login provider.
        String endpointUrl = loginProvider.getSsoEndpointUrl(userAccount.getCustomerRecord());

        View view = inflater.inflate(R.layout.ssousername_login, container, false);

        indeterminateSpinner = view.findViewById(R.id.indeterminateSpinner);
        indeterminateSpinner.setVisibility(View.INVISIBLE);

        TextView privacyPolicyButton = (TextView) view.findViewById(R.id.login_privacy_policy_link);
        privacyPolicyButton.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyButton.setText(
                Html.fromHtml("<a href='https://www.vendor.example/privacy-policy'><u>" + getString(R.string.mf_generic_privacy_link_text) + "</u></a>"));

        Button closeButton = (Button) view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSsoLoginCancel();
            }
        });

        // WebView cookies are cleared before the first page load, so the SSO page starts without
        // cookies left from an earlier session.
        MainApplication.getInstance().getWebViewCookieManager().clearCookies(getActivity());

        ssoWebView = (WebView) view.findViewById(R.id.ssoWebView);
        ssoWebView.getSettings().setJavaScriptEnabled(true);
        ssoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The bridge name must match the object named in the script built in
        // requestLoginProviderUsername.
        ssoWebView.addJavascriptInterface(new JSInterface(), "JSInterface");
        // The client gets the endpoint URL to watch for and this fragment as its Handler for page,
        // success and error callbacks.
        ssoWebView.setWebViewClient(new SsoWebViewClient(endpointUrl, this));
        ssoWebView.getSettings().setUserAgentString(determineUserAgent(ssoWebView, loginProvider));

        AppConfigManager.getAppConfigModel().clearBrandingFromStatusBar(getActivity());

        // The page loaded is the customer record's SSO URL. The provider's endpoint URL serves
        // here only as the target the client watches for.
        ssoWebView.loadUrl(userAccount.getCustomerRecord().getSsoUrl());

        return view;
    }

    /**
     * The provider's user agent is used when it returns one. Otherwise the WebView default is
     * edited according to the Android version.
     */
    private String determineUserAgent(WebView webView, ILoginProvider localLoginProvider) {
        String userAgent = localLoginProvider.getSsoUserAgent(webView);
        if (userAgent == null) {
            userAgent = webView.getSettings().getUserAgentString();
            String chromeVersionRegexString = "Chrome\\/(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Remove the WebView marker and replace placeholder Chrome versions
                userAgent = userAgent.replaceFirst("; wv", "");

                Pattern chromeVersionPattern = Pattern.compile(chromeVersionRegexString);

                Matcher matcher = chromeVersionPattern.matcher(userAgent);

                if (matcher.find()) {
                    String version = matcher.group(1);

                    if (version.equals("37.0.0.0")) {
                        version = "37.0.2062.117";
                    } else if (version.equals("39.0.0.0")) {
                        version = "39.0.2171.93";
                    } else if (version.endsWith(".0.0.0")) {
                        version = version.replaceFirst("\\.0\\.0\\.0", ".0.1984.11");
                    }

                    // The pattern needs whitespace after the version and the replacement puts back
                    // one space, so the text after the Chrome token stays separated.
                    userAgent = userAgent.replaceFirst(chromeVersionRegexString, String.format("Chrome/%s ", version));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remove the Chrome version from the user agent
                userAgent = userAgent.replaceFirst(chromeVersionRegexString, "");
            } else {
                // replaceFirst takes a regex, so the dot in "Version/4.0 " matches any character.
                userAgent = userAgent.replaceFirst("Version/4.0 ", "");
            }
        }
        return userAgent;
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        // Shown on each page start reported by SsoWebViewClient and hidden again in
        // onPageFinished.
        indeterminateSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        indeterminateSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSsoWebViewClientLoginSuccess(WebView webView, String landingPageUrl) {

        // Hide the WebView instead of destroying it here; it is destroyed when the fragment detaches.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted through runOnUiThread so the view change happens on the UI thread. The
                // WebView is kept alive because the username script in
                // requestLoginProviderUsername later runs in it.
                ssoWebView.setVisibility(View.INVISIBLE);
            }
        });

        // The landing page URL is passed on as the redirect URL for cookie preparation.
        saveLoginProviderCookies(landingPageUrl);

    }

    @Override
    public void onSsoWebViewClientError(String message) {
        Log.e(TAG, "SsoWebViewClient had an unrecoverable failure: " + message);
        loginFailed(message);
    }

    private void saveLoginProviderCookies(String redirectUrl){

        // Replace the shared HTTP client before the cookies are prepared.
        HttpClientWrapper.setSharedClient(new HttpClientWrapper());

        // Any exception from the provider ends the flow with the generic session message through
        // loginFailed(null). The return keeps the username from being requested.
        try {
            loginProvider.prepareSsoCookies(redirectUrl);
        } catch (Exception e) {
            Log.e(TAG, "Preparing the cookies failed. " + e.getMessage(), e);
            loginFailed(null);
            return;
        }

        requestLoginProviderUsername();
    }

    private void requestLoginProviderUsername(){
        Log.i(TAG, "Redirected to the endpoint URL. Attempting to fetch the username.");
        // A non-null script expression selects the JavaScript path, and its value is passed to
        // JSInterface.setName inside the WebView. A null expression falls back to asking the
        // provider directly.
        final String ssoUsernameJsRequestString = loginProvider.getSsoUsernameJsRequestString();
        if(ssoUsernameJsRequestString != null) {
            String javascript = String.format("javascript: JSInterface.setName(%s);", ssoUsernameJsRequestString);
            // The flag is set before the script loads, so a setName call that arrives right away
            // is still accepted.
            usernameRequestedFromJs.set(true);
            ssoWebView.loadUrl(javascript);
        }
        else {
            loginProvider.requestSsoUsername(new IUsernameRequestHandler() {
                @Override
                public void requestSucceeded(String username) {
                    loginWithLoginProvider(username);
                }

                @Override
                public void requestFailed(String message) {
                    loginFailed(message);
                }
            });
        }
    }

    private void loginWithLoginProvider(final String userName){
        // Both username paths end here: the JavaScript bridge and the provider callback.
        loginProvider.loginSso(new IRequestHandler() {
            @Override
            public void requestSucceeded() {
                // When the app's request config is delayed, the MDC store is fetched first and
                // success is reported only after that fetch succeeds. A failed fetch is handled
                // like a failed login.
                if(MobileToolsApplication.isDelayAppRequestConfig()) {
                    mdcRemoteRequest(userName);
                }
                else {
                    listener.onSsoLoginSuccess(userName);
                }
            }

            @Override
            public void requestFailed(String message) {
                loginFailed(message);
            }
        });
    }


    /**
     * Requests remote fetch of MDC for login with delay invocation for apps.
     * @param userName the user name passed on once the MDC request succeeds
     */
    private void mdcRemoteRequest(final String userName) {
        SessionCacheManager sessionCacheManager = new SessionCacheManager();
        sessionCacheManager.fetchRemoteMdcStore(new ISessionCacheHandler() {
            @Override
            public void onSuccess(String response) {
                listener.onSsoLoginSuccess(userName);
            }

            @Override
            public void onFailure(String message) {
                Log.e(TAG, "MDC Request Failed: " + message);
                loginFailed(message);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // ssoWebView is null if onCreateView never ran. Otherwise the WebView that was kept hidden
        // after success is released here.
        if (ssoWebView != null) {
            ssoWebView.destroy();
        }
    }

    private void loginFailed(String errorMessage) {
        Log.e(TAG, "SSO Login failed: " + errorMessage);

        // Callers with no message pass null, as the cookie-preparation path does. The user then
        // sees the generic unable-to-establish-session text.
        if(errorMessage == null) {
            errorMessage = getString(R.string.mf_sso_UnableToEstablishSession);
        }

        // Cookies from the failed attempt are cleared, matching the clearing done before the first
        // load.
        MainApplication.getInstance().getWebViewCookieManager().clearCookies(getActivity());

        ViewUtils.createErrorDialog(errorMessage, getActivity(), new Runnable() {
            @Override
            public void run() {
                // onSsoLoginFailure is called from the runnable handed to the error dialog, not
                // directly from loginFailed.
                if (listener != null) {
                    listener.onSsoLoginFailure();
                }
            }
        });
    }

    private class JSInterface {

        @JavascriptInterface
        public void setName(String userName) {
            // compareAndSet both checks and clears the flag. Only the first setName after a
            // request continues the login, and an unrequested or repeated call is logged and
            // dropped.
            if (!usernameRequestedFromJs.compareAndSet(true, false)) {
                Log.w(TAG, "Ignoring username set from javascript before it was requested.");
                return;
            }
            Log.i(TAG, "Username " + userName + " set from javascript. Continuing with login.");
            loginWithLoginProvider(userName);
        }
    }

    /**
     * Callback handed to the provider's requestSsoUsername. requestSucceeded continues to
     * loginWithLoginProvider and requestFailed leads to loginFailed.
     */
    public interface IUsernameRequestHandler {

        public void requestSucceeded(String username);

        public void requestFailed(String message);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context is cast to Listener. A host that does not implement it fails at
            // attach time, with a message naming this fragment, rather than at the first callback.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Listener for " + TAG);
        }
    }

    /**
     * Call back interface for different type of event to the parent
     */
    public interface Listener {

        // Cancel the SSO workflow even before login completes
        void onSsoLoginCancel();

        void onSsoLoginFailure();

        void onSsoLoginSuccess(String userName);
    }

}
