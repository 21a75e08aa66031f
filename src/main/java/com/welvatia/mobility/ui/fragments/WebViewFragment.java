/*
 * Shows a URL in one WebView that the fragment keeps across view recreation. setUrl must be called
 * before the first onCreateView, because the URL is loaded only when the WebView is created. HTTP
 * auth challenges open a credentials dialog that either passes the typed name and password to the
 * handler or cancels the request.
 */
package com.welvatia.mobility.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.R;

/**
 * The fragment draws web content in the internal webview.
 */
public class WebViewFragment extends Fragment {

	private WebView	_webView;
	private String	_url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Show the action bar
		if (getActivity() instanceof ApplicationActivity)
			((ApplicationActivity) getActivity()).getSupportActionBar().show();

		// On later calls the same WebView is reused and detached from its old parent, because a
		// view can belong to only one parent.
		if (_webView == null) {
			_webView = _createWebView();
			_webView.loadUrl(_url);
		} else {
			ViewGroup parent = (ViewGroup) _webView.getParent();
			if (parent != null)
				parent.removeView(_webView);
		}

		return _webView;
	}

	public WebView getWebView() {
		return _webView;
	}

	public void setUrl(String url) {
		_url = url;
	}

	private WebView _createWebView() {
		WebView webView = new WebView(getActivity());
		// JavaScript is enabled, and a plain WebChromeClient is set.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// The handler waits until the user picks a button in the dialog.
				_showHttpAuthDialog(handler, host);
			}
		});
		return webView;
	}

	@SuppressLint("InflateParams")
	private void _showHttpAuthDialog(final HttpAuthHandler handler, final String host) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		final View layout = factory.inflate(R.layout.webview_auth_dialog, null);
		TextView instruction = (TextView) layout.findViewById(R.id.instruction);
		// The challenging host is put into the prompt so the user can see which server is asking.
		instruction.setText(String.format(getString(R.string.mf_network_ServerRequiresCredentials),
		                                  host));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder
				.setTitle(R.string.mf_network_AuthenticationRequired)
				.setView(layout)
				.setCancelable(false) // we handle not allowing the exit button
				.setPositiveButton(R.string.mf_login_LogIn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EditText etUserName = (EditText) layout.findViewById(R.id.usernameEdit);
								String userName = etUserName.getText().toString();

								EditText etUserPass = (EditText) layout.findViewById(R.id.passwordEdit);
								String userPass = etUserPass.getText().toString();

								// The typed credentials are sent as entered. Cancel below aborts
								// the request instead.
								handler.proceed(userName, userPass);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handler.cancel();
							}
						}).create().show();
	}
}
