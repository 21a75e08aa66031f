/*
 * Holds two page flags, dirty and restricted, which JavaScript sets through setPageDirtyStatus and
 * native code reads through the static shared instance. The first instance initialized becomes
 * shared, and onDestroy clears the shared reference.
 */
package com.welvatia.mobility.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plug-in that keeps the page's dirty and restricted flags, reachable through a shared instance.
 */
public class PageDirtyStatusManager extends CordovaPlugin {

	/**
	 * Volatile so that a reference set on one thread is seen by native readers on other threads.
	 */
	private static volatile PageDirtyStatusManager sharedPageDirtyStatusManager;
	private static final String SET_PAGE_DIRTY_STATUS = "setPageDirtyStatus";

	private boolean isDestroyed;
	private boolean dirty;
	private boolean restricted;

	public static PageDirtyStatusManager getInstance() {
		return sharedPageDirtyStatusManager;
	}

	/**
	* Method overriden to set this instance as a static variable
	*/
	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();

		synchronized (this) {
			// Only the first initialized instance is published; later ones keep their own flags
			// but are not returned by getInstance.
			if (getSharedPageDirtyStatusManager() == null)
				setSharedPageDirtyStatusManager(this);
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		boolean validAction = false;

		if (this.isDestroyed)
			return validAction;

		if (SET_PAGE_DIRTY_STATUS.equals(action)) {
			validAction = true;
			this.setPageDirtyStatus(args);
		}

		return validAction;
	}

	private void setPageDirtyStatus(final JSONArray args) throws JSONException {

		final JSONObject jsonParams = args.getJSONObject(0);

		if (jsonParams != null) {
			// optBoolean yields false for a missing key, so omitting a flag clears it.
			setDirty(jsonParams.optBoolean("isDirty"));
			setRestricted(jsonParams.optBoolean("restricted"));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.isDestroyed = true;
		// After teardown getInstance returns null until another instance is initialized.
		setSharedPageDirtyStatusManager(null);
	}

	public static PageDirtyStatusManager getSharedPageDirtyStatusManager() {
		return sharedPageDirtyStatusManager;
	}

	public static void setSharedPageDirtyStatusManager(PageDirtyStatusManager newSharedPageDirtyStatusManager) {
		sharedPageDirtyStatusManager = newSharedPageDirtyStatusManager;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void setDirty(boolean newDirtyValue) {
		this.dirty = newDirtyValue;
	}

	public boolean isRestricted() {
		return this.restricted;
	}

	public void setRestricted(boolean newRestricted) {
		this.restricted = newRestricted;
	}
}
