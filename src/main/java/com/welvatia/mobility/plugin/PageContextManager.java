/*
 * Answers page-level queries from JavaScript and moves the shared web view between screens.
 * getPageContext and getUrlFromCpsAccount read the user account and reference data on Cordova's
 * thread pool and return JSON or a string, while setWebViewToActiveController and setActiveTab
 * change the native UI on the main thread. A static map filled through setContextItem adds extra
 * keys to every page context. After onDestroy the instance ignores all actions.
 */
package com.welvatia.mobility.plugin;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.SenchaWebViewFragment;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.refs.Refs;
import com.welvatia.mobility.networking.refs.RefsAccount;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.util.Iso8601DateFormat;
import com.welvatia.mobility.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageContextManager extends CordovaPlugin {

	private static final String GET_PAGE_CONTEXT = "getPageContext";
	private static final String GET_URL_FROM_CPS_ACCOUNT = "getUrlFromCpsAccount";
	private static final String SET_WEB_VIEW_TO_ACTIVE_CONTROLLER = "setWebViewToActiveController";
	private static final String SET_ACTIVE_TAB = "setActiveTab";

	/**
	 * Shared by all instances and kept across plugin teardown; its entries are copied into each
	 * page context after the built-in keys.
	 */
	private static final Map<String, String> EXTRA_CONTEXT_ITEMS = new HashMap<String, String>();

	public static void setContextItem(String itemName, String itemValue) {
		EXTRA_CONTEXT_ITEMS.put(itemName, itemValue);
	}


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		boolean validAction = false;

		// Once destroyed, returning false makes every action report as invalid without touching
		// the callback.
		if (this._isDestroyed) {
			return validAction;
		}

		if (GET_PAGE_CONTEXT.equals(action)) {

			validAction = true;
			this._getPageContext(callbackContext);
		}

		else if (GET_URL_FROM_CPS_ACCOUNT.equals(action)) {

			validAction = true;
			final String url = args.getString(0);
			this._getUrlFromCpsAccount(url, callbackContext);
		}

		else if (SET_WEB_VIEW_TO_ACTIVE_CONTROLLER.equals(action)) {

			validAction = true;
			final String route = args.getString(0);
			this._setWebViewToActiveController(route, callbackContext);
		}

		else if (SET_ACTIVE_TAB.equals(action)) {

			validAction = true;
			final String route = args.getString(0);
			this._setActiveTab(route);
			// Success is sent right away, before the drawer selection posted to the UI thread has
			// run.
			callbackContext.success();
		}

		return validAction;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_isDestroyed = true;
	}

	private void _getPageContext(final CallbackContext callbackContext) {

		// Runs off the calling thread; any exception while gathering the values is sent to
		// JavaScript as an error carrying the exception message.
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {

				try {

					final RefsAccount ra = Refs.getAccount();
					final UserAccount ua = MainApplication.getInstance().getUserAccount();
					final String refsUrl = ua.getCustomerRecord().getUrl(Refs.REFS_KEY);
					final Iso8601DateFormat df = new Iso8601DateFormat();

					final JSONObject compositeJSONObject = new JSONObject();
					compositeJSONObject.put("isDemoMode", ua.getCustomerRecord().isDemo());
					compositeJSONObject.put("route", MobileToolsApplication.getActiveRoute());
					compositeJSONObject.put("locale", ua.getPreferredLocale());
					compositeJSONObject.put("language", ua.getPreferredLanguageCode());
					compositeJSONObject.put("clientMode", MobileToolsApplication.getClientMode());
					compositeJSONObject.put("demoDate", df.iso8601StringFromDate(ra.getDemoDate()));
					compositeJSONObject.put("defaultSiteId", ra.getDefaultSiteId());
					// A null site map puts a null value, which org.json treats as removing the
					// key, so the result then has no siteMap entry.
					compositeJSONObject.put("siteMap", ra.getSiteMap() == null ? null : JSONUtil.getJsonObjectFromMap(ra.getSiteMap()));
					compositeJSONObject.put("baseUrl", refsUrl);
					compositeJSONObject.put("appCodeRefsUrl", MobileToolsApplication.getAppCodeRefsUrl());
					compositeJSONObject.put("platform", "android");
					compositeJSONObject.put("userName", ua.getUserName());
					compositeJSONObject.put("is24HourFormat", DateFormat.is24HourFormat(MainApplication.getAppContext()));
					compositeJSONObject.put("deviceId", Build.SERIAL);

					// Applied last, so an extra item named like a built-in key, for example
					// "route", replaces that key's value.
					for (final Map.Entry<String, String> e : EXTRA_CONTEXT_ITEMS.entrySet())
						compositeJSONObject.put(e.getKey(), e.getValue());

					callbackContext.success(compositeJSONObject);
				}
				catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}

	private void _getUrlFromCpsAccount(final String name, final CallbackContext callbackContext){

		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {

				try {

					final CPSCustomerRecord cr = MainApplication.getInstance().getUserAccount().getCustomerRecord();
					final String url = cr.getUrl(name);

					callbackContext.success(url);
				}
				catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}

	private void _setWebViewToActiveController(final String route, final CallbackContext callbackContext) {

		String activeRoute = MobileToolsApplication.getActiveRoute();

		// A route that is not the active one succeeds without moving anything.
		if (!route.equals(activeRoute)) {
			callbackContext.success();
		}
		else {
			// Move the shared web view into the route's flipper after a short delay on the main thread
			final Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {

				@Override
				public void run() {

					final CordovaWebView webView = MobileToolsApplication.getSharedCordovaWebView();
					final SenchaWebViewFragment senchaWebViewFragment = MobileToolsApplication.fragmentForRoute(route);

					final ViewFlipper flipper = senchaWebViewFragment.getFlipper();

					// Only re-add self to the flipper if they aren't already
					// the owner of the webView
					ViewGroup previousOwner = (ViewGroup) webView.getView().getParent();
					if (!flipper.equals(previousOwner)) {

						// Android lets a view have only one parent, so the web view must be
						// detached from its previous owner before addView, or addView throws.
						if (previousOwner != null)
							previousOwner.removeView(webView.getView());

						flipper.addView(webView.getView());
					}

					// Shows the child at index 1 whether or not the web view was just added.
					flipper.setDisplayedChild(1);
					callbackContext.success();
				}
			}, 50);
		}
	}

	private void _setActiveTab(String route) {
		final SenchaWebViewFragment fragment = MobileToolsApplication.fragmentForRoute(route);

		// The fragment and the drawer are looked up on the calling thread; only the selection
		// itself runs on the UI thread.
		final ApplicationActivity activity = (ApplicationActivity) this.cordova.getActivity();
		final FragmentManager fragmentManager = activity.getSupportFragmentManager();
		final NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentByTag(NavigationDrawerFragment.FRAGMENT_TRANSACTION_TAG);

		cordova.getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				navigationDrawerFragment.selectNavItemByFragment(fragment);
			}
		});
	}

	/**
	 * Set in onDestroy and checked at the top of execute.
	 */
	private boolean _isDestroyed;
}
