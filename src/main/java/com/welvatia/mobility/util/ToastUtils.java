package com.welvatia.mobility.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Class for creating Toasts for notifying users about particular information
 */
public class ToastUtils {

	// Static class. Not instantiable.
	protected ToastUtils () {};
	
	
	/**
	 * Convenience method for creating and immediately showing a Toast
	 * @param context           Context in which to show the Toast
	 * @param message           Message for the Toast
	 */
	public static void makeText(Context context, String message) {
		// Always shows for Toast.LENGTH_LONG; callers cannot pick a shorter duration.
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Convenience method for creating and immediately showing a Toast
	 * @param context           Context in which to show the Toast
	 * @param messageId         ID of the string in the Strings.xml resource file for the toast text
	 */
	public static void makeText(Context context, int messageId) {
		// messageId must be a string resource ID. An unknown ID makes Toast.makeText throw
		// Resources.NotFoundException.
		Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
		toast.show();
	}
}
