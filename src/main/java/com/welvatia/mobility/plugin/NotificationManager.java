/*
 * Bridges JavaScript listeners to the native NotificationCenter. addListener stores the caller's
 * callback under a notification name and a context key, and the first listener for a name
 * registers this plugin as an observer. When the center calls notificationPosted, the data becomes
 * one plugin result, which is sent to every callback stored for that name and kept open for later
 * posts. removeListener drops a context and unregisters once a name has no contexts left, and
 * postNotification forwards a JavaScript post to the center with this plugin as sender.
 */
package com.welvatia.mobility.plugin;

import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager extends CordovaPlugin implements INotificationObserver {

	/**
	 * Maps notification name to context key to callback; an outer entry is present while this
	 * plugin is registered with NotificationCenter for that name.
	 */
	private Map<String, Map<String, CallbackContext>> _callbacks = new HashMap<String, Map<String, CallbackContext>>();

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		boolean validAction = false;

		if (action.equals("addListener")) {
			validAction = true;
			addListener(args, callbackContext);
		}
		else if (action.equals("removeListener")) {
			validAction = true;
			removeListener(args, callbackContext);
		}
		else if (action.equals("postNotification")) {
			validAction = true;
			postNotification(args, callbackContext);
		}

		// Returning false for any other action lets Cordova report the action as invalid.
		return validAction;
	}

	private void addListener(JSONArray args, CallbackContext callbackContext) throws JSONException {

		final String notification = args.getString(0);
		final String context = args.getString(1);

		Map<String, CallbackContext> contexts;

		if(!_callbacks.containsKey(notification)) {
			contexts = new HashMap<String, CallbackContext>();
			_callbacks.put(notification, contexts);
			NotificationCenter.addObserver(this, notification);
		}
		else {
			contexts = _callbacks.get(notification);
		}

		// No success is sent here: the callback stays pending so notificationPosted can deliver to
		// it, and a second addListener with the same context key replaces the earlier callback.
		contexts.put(context, callbackContext);
	}

	private void removeListener(JSONArray args, CallbackContext callbackContext) throws JSONException {

		final String notification = args.getString(0);
		final String context = args.getString(1);

		if (this._callbacks.containsKey(notification)) {

			final Map<String, CallbackContext> contexts = this._callbacks.get(notification);

			if (contexts.containsKey(context)) {
        		contexts.remove(context);
        	}

			// Unregistering once the last context is gone stops the center from calling back for a
			// name with no stored callbacks.
			if (contexts.isEmpty()) {
				_callbacks.remove(notification);
        		NotificationCenter.removeObserver(this, notification);
			}
		}

		callbackContext.success();
	}

	private void postNotification(JSONArray args, CallbackContext callbackContext) throws JSONException {

		final String notification = args.getString(0);
		final JSONObject userInfo = args.getJSONObject(1);

		NotificationCenter.pushNotification(notification, this, userInfo);

		callbackContext.success();
	}

	@Override
	public void notificationPosted(String notification, Object sender, Object data) {

		final PluginResult result = this.resultForData(data);
		// Keeping the callback lets the same JavaScript callback receive every later post, not
		// just the first.
		result.setKeepCallback(true);

		final Map<String, CallbackContext> contexts = this._callbacks.get(notification);

		for(final CallbackContext c : contexts.values()) {
			c.sendPluginResult(result);
		}
	}

	private PluginResult resultForData(Object data) {

		PluginResult result;

		if (data == null) {
			result = new PluginResult(Status.OK);
		}
		else if (data instanceof String) {
			result = new PluginResult(Status.OK, (String) data);
		}
		else if (data instanceof Float) {
			final float floatData = (Float) data;
			result = new PluginResult(Status.OK, floatData);
		}
		else if (data instanceof Integer) {
			final int intData = (Integer) data;
			result = new PluginResult(Status.OK, intData);
		}
		else if (data instanceof Boolean) {
			final boolean boolData = (Boolean) data;
			result = new PluginResult(Status.OK, boolData);
		}
		else if (data instanceof byte[]) {
			final byte[] bytesData = (byte[]) data;
			result = new PluginResult(Status.OK, bytesData);
		}
		else if (data instanceof JSONObject) {
			final JSONObject jsonObjectData = (JSONObject) data;
			result = new PluginResult(Status.OK, jsonObjectData);
		}
		else if (data instanceof JSONArray) {
			final JSONArray jsonArrayData = (JSONArray) data;
			result = new PluginResult(Status.OK, jsonArrayData);
		}
		else {
			// Other types still resolve with OK, carrying this fixed text instead of the data.
			result = new PluginResult(Status.OK, "Unknown notification data type");
		}

		return result;
	}

	@Override
	public void onDestroy() {

		// Replacing the map and unregistering from every name drops all stored callbacks when the
		// plugin is torn down.
		this._callbacks = new HashMap<String, Map<String, CallbackContext>>();
		NotificationCenter.removeObserver(this);

		super.onDestroy();
	}
}
