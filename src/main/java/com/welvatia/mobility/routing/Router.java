/*
 * Maps URIs to fragments through a list of pattern registrations and wraps fragment add and
 * replace transactions. fragmentForUri builds a scheme-host-path string and checks registrations
 * newest first. The first one whose isValidForUrl accepts it supplies the fragment class.
 * populateParamsInFragment then either hands the full URL to a web-view fragment or copies query
 * parameters into it by reflection. A miss returns an UnsupportedFragment carrying the logged
 * message, and a null URI returns null.
 */
package com.welvatia.mobility.routing;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.welvatia.mobility.ui.fragments.UnsupportedFragment;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

public class Router {
	private static final Router INSTANCE = new Router();
	private static final String WEB_URL_REGEX = "^(http|https)";
	private final List<Registration> _registrations = new ArrayList<Registration>();

	public static Router getInstance() {
		return INSTANCE;
	}

	public void register(Class<? extends Fragment> fragmentClass,
			String patternString) {
		// Inserting at index 0 puts the newest registration first, so it wins when patterns
		// overlap: register A then B for the same pattern and B is chosen.
		_registrations.add(0, new Registration(patternString, fragmentClass));
	}

	public Fragment fragmentForUri(Uri uri, Context context) {
		if (uri != null) {
			String urlToMatch = String.format("%s://%s%s",
					uri.getScheme(), uri.getHost(), uri.getPath());
			for (int i = 0; i < _registrations.size(); i++) {
				Registration reg = _registrations.get(i);
				if (reg.isValidForUrl(urlToMatch)) {
					Fragment fragment = Fragment.instantiate(context, reg
							.getFragmentClass().getName());
					populateParamsInFragment(fragment, uri);
					return fragment;
				}
			}

			String msg = String.format("Router lookup miss: uri %s",
					urlToMatch);
			Log.e("[Router]", msg);
			UnsupportedFragment unsupportedFragment = new UnsupportedFragment();
			unsupportedFragment.setMessage(msg);
			return unsupportedFragment;
		}
		return null;
	}

	public void addResourceFragment(FragmentManager manager, int containerId, Fragment fragment, String tag) {
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.add(containerId, fragment, tag);
		fragmentTransaction.commit();
	}

	public void replaceResourceFragment(FragmentManager manager, int containerId, Fragment fragment, String tag) {
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.replace(containerId, fragment, tag);
		fragmentTransaction.commit();
	}
	
	private void populateParamsInFragment(Fragment fragment, Uri uri) {
		// String.matches must match the whole scheme, so only exactly "http" or "https" qualify;
		// any other fragment type takes the reflection path even for web URLs.
		if (uri.getScheme().matches(WEB_URL_REGEX) && fragment instanceof WebViewFragment) {
			((WebViewFragment) fragment).setUrl(uri.toString());
		} else {
			for (String queryParamName : uri.getQueryParameterNames()) {
				String queryParamValue = uri.getQueryParameter(queryParamName);
				try {
					// Each query parameter name is used as a field name on the fragment; a failure
					// on one name is logged and the remaining parameters are still applied.
					ReflectionUtils.setField(fragment, queryParamName,
							queryParamValue);
				} catch (Exception exception) {
					Log.e("[Router]", String.format("Error setting property: %s to value: %s", queryParamName, queryParamValue),
							exception);
				}
			}
		}
	}
}
