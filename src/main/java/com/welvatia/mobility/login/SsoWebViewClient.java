/*
 * Turns a WebView's sign-in page loads into callbacks on a Handler. Each page start clears two
 * flags. Main-frame load errors and cancelling the certificate dialog set the failure flag, and
 * onPageFinished then reports either an error or, once per load, a login success when the finished
 * URL begins with the endpoint URL.
 */
package com.welvatia.mobility.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvatia.mobility.R;

import java.net.URL;

/**
 * WebViewClient for HTTP communication for the web view in Sso login.
 */
public class SsoWebViewClient extends WebViewClient {
    private static final String TAG = SsoWebViewClient.class.getSimpleName();

    /**
     * The two page callbacks are forwarded on every start and finish, before any error or success
     * decision is made.
     */
    public interface Handler {
        void onSsoWebViewClientError(String errorMessage);
        void onSsoWebViewClientLoginSuccess(WebView view, String url);
        void onPageFinished(WebView webView, String url);
        void onPageStarted(WebView webView, String url);
    }


    private Handler handler;
    private String endpointUrl;
    /**
     * Set once success is reported, so repeated finishes of the same load give a single success;
     * cleared on each page start.
     */
    private boolean hasPageFinished;
    /**
     * Set by load errors or by cancelling the certificate dialog, then read in onPageFinished.
     */
    private boolean loginPageFailedToLoad;

    public SsoWebViewClient(final String ssoEndpointUrl, final Handler callbackHandler) {
        this.endpointUrl = ssoEndpointUrl;
        this.handler = callbackHandler;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Resetting here ties both flags to the load that is starting, so a failure on an earlier
        // page does not mark a later one.
        this.hasPageFinished = false;
        this.loginPageFailedToLoad = false;
        handler.onPageStarted(view, url);
    }

    @RequiresApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView webView, final WebResourceRequest request, final WebResourceError error) {
        // only errors of the main frame count (not images and such)
        if (request.isForMainFrame()) {
            checkLoginPageFailure(error.getErrorCode(), error.getDescription().toString());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        checkLoginPageFailure(errorCode, description);
    }

    private void checkLoginPageFailure(final int errorCode, final String description) {
        this.loginPageFailedToLoad = true;
        Log.e(TAG, "Sso Login page failed to load. Error Code= " + errorCode + ", Reason: " + description);
    }

    @Override
    public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError error) {
        final Context context = webView.getContext();
        String urlString = "";

        if (webView.getUrl() != null) {
            urlString = webView.getUrl();
        }
        String urlHost;

        // If the URL cannot be parsed, the dialog shows the whole URL text in place of the host.
        try {
            URL url = new URL(urlString);
            urlHost = url.getHost();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get host from SSO endpoint URL. Falling back to whole URL.", e);
            urlHost = urlString;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setTitle(R.string.mf_sso_WarningAlertTitle);
        builder.setMessage(context.getString(R.string.mf_sso_SslCertError).replace("{URLHOST}", urlHost));
        // An untrusted certificate is never accepted on the sign-in page: the only way on is to
        // cancel the load.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // The page is marked failed before the load is cancelled, so a later
                // onPageFinished reports an error.
                loginPageFailedToLoad = true;
                sslErrorHandler.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {

        Log.d(TAG, "Loading: " + url);

        handler.onPageFinished(webView, url);

        // The failure check comes first, so an errored page reports an error even when its URL
        // matches the endpoint; the error carries no message.
        if (loginPageFailedToLoad) {
            handler.onSsoWebViewClientError(null);
        } else if (!hasPageFinished && url.startsWith(endpointUrl)) {
            hasPageFinished = true;
            webView.stopLoading();
            handler.onSsoWebViewClientLoginSuccess(webView, url);
        }
    }
}
