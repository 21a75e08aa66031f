// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine on android.webkit.WebView: JavaScript on, page events reported to
 * CordovaInterface.onMessage, and the "_cordovaNative" bridge that cordova.js calls.
 */
public class SystemWebViewEngine implements CordovaWebViewEngine {
    protected final WebView webView;

    /**
     * The preferences of config.xml are not read by this stand-in.
     */
    public SystemWebViewEngine(Context context, CordovaPreferences preferences) {
        this.webView = new WebView(context);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void init(final CordovaWebViewImpl parentWebView, final CordovaInterface cordova) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                cordova.onMessage("onPageFinished", url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                JSONObject data = new JSONObject();
                try {
                    data.put("errorCode", errorCode);
                    data.put("description", description);
                    data.put("url", failingUrl);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                cordova.onMessage("onReceivedError", data);
            }
        });
        webView.addJavascriptInterface(new NativeBridge(parentWebView), "_cordovaNative");
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void setPaused(boolean paused) {
        // Cordova's engine also calls pauseTimers and resumeTimers here; this one only calls
        // WebView.onPause and onResume, so page timers are not paused through it.
        if (paused) {
            webView.onPause();
        } else {
            webView.onResume();
        }
    }

    @Override
    public void destroy() {
        webView.destroy();
    }

    /**
     * What cordova.js calls as _cordovaNative.exec(service, action, callbackId, argumentsJson).
     */
    public static final class NativeBridge {
        private final CordovaWebViewImpl parentWebView;

        NativeBridge(CordovaWebViewImpl parentWebView) {
            this.parentWebView = parentWebView;
        }

        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argumentsJson) {
            parentWebView.exec(service, action, callbackId, argumentsJson);
        }
    }
}
