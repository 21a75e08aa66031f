/*
 * Answers three page actions that read or act on the activity's navigation drawer fragment and the
 * app configuration: opening the drawer, reading the action bar title and reading the branding
 * color. After onDestroy has run, execute refuses every action by returning false.
 */
package com.welvatia.mobility.plugin;

import android.support.v4.app.FragmentManager;

import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.session.AppConfigManager;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 *  The plugin manager for the Navigation Drawer.
 */
public class NavigationDrawerManager extends CordovaPlugin {

	private static final String SHOW_NAVIGATION_DRAWER = "showNavigationDrawer";

	private static final String GET_TITLE = "getTitle";

	private static final String GET_BRANDING_COLOR = "getBrandingColor";

	/**
	 * This flag is set once in onDestroy and never cleared, so this instance stops serving
	 * requests for good.
	 */
	private boolean _isDestroyed;
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        _isDestroyed = true;
    }

	@Override
	public boolean execute(final String action,
			final JSONArray jsonArgs,
			final CallbackContext callbackContext) throws JSONException {

		boolean result = false;
		// Unknown actions and all calls after destroy return false, which Cordova reports as an
		// invalid action.
		if (!_isDestroyed && _isKnownAction(action)) {
			if(SHOW_NAVIGATION_DRAWER.equals(action)) {
				_showNavigationDrawerIndicator(callbackContext);
			} else if(GET_TITLE.equals(action)) {
				_getActionBarTitleIndicator(callbackContext);
			} else if(GET_BRANDING_COLOR.equals(action)) {
				_getActionBarColorIndicator(callbackContext);
			}
			result = true;
		}
		return result;
	}

	private void _showNavigationDrawerIndicator(final CallbackContext callbackContext) {
		// The hosting activity must be an ApplicationActivity, or this cast throws
		// ClassCastException. The fragment is found by its tag and is null if it has not been
		// added.
		ApplicationActivity applicationActivity = (ApplicationActivity) cordova.getActivity();
		FragmentManager fragmentManager = applicationActivity.getSupportFragmentManager();  
		final NavigationDrawerFragment navigationDrawerFragment = 
				(NavigationDrawerFragment) fragmentManager.findFragmentByTag(
						NavigationDrawerFragment.FRAGMENT_TRANSACTION_TAG);

		// The drawer is opened on the UI thread, and success is sent only after that, so the
		// page's callback runs once the drawer is showing.
		applicationActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				navigationDrawerFragment.showNavigationDrawer();
				callbackContext.success();
			}
		});
	}
	

	private void _getActionBarTitleIndicator(final CallbackContext callbackContext) {
		ApplicationActivity applicationActivity = (ApplicationActivity) cordova.getActivity();
		FragmentManager fragmentManager = applicationActivity.getSupportFragmentManager();  

		NavigationDrawerFragment navigationDrawerFragment = 
				(NavigationDrawerFragment) fragmentManager.findFragmentByTag(
						NavigationDrawerFragment.FRAGMENT_TRANSACTION_TAG);

		// Unlike opening the drawer, this runs on the calling thread and answers at once with the
		// title text.
		callbackContext.success(navigationDrawerFragment.getActionBarTitle());
	}
	
	private void _getActionBarColorIndicator(final CallbackContext callbackContext) {
		String brandingColor = AppConfigManager.getAppConfigModel().getBrandingColor();
		// A missing color is answered as an error with a message, so the page's error callback can
		// fall back to its own color.
		if(brandingColor != null) {
			callbackContext.success(brandingColor);
		} else {
			callbackContext.error("No branding color is set");
		}
	}

	
	/**
	 * This must list every action dispatched in execute; an action added only to execute would
	 * still be refused here.
	 */
	private boolean _isKnownAction(final String action) {
		return action.equals(SHOW_NAVIGATION_DRAWER) 
				|| action.equals(GET_TITLE)
				|| action.equals(GET_BRANDING_COLOR);
	}
}
