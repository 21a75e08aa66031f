/*
 * Handles the "alert", "confirm" and "prompt" actions from the web page. Each action reads its
 * arguments by position from the JSON array and falls back to localized OK or Cancel labels when a
 * label is null or the literal "null". All three go through show, which builds an AlertDialog on
 * the UI thread with an optional title, text input and negative button. A confirm call with more
 * than one label uses showList instead. A positive choice answers the callback with OK, carrying
 * the typed text or the chosen label, and cancelling or the negative button answers with ERROR.
 */
package com.welvatia.mobility.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that mimics Phonegap's dialog plugin.
 */
public class DialogManager extends CordovaPlugin {

	/**
	 * True means the action was accepted, even though the dialog appears later and its answer goes
	 * through callbackContext. Any other action returns false, which Cordova reports to the page
	 * as an invalid action.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, 
			final CallbackContext callbackContext) throws JSONException {
		
		boolean result = false;
		
		if (action.equals("alert")) {
			result = true;
			alert(args, callbackContext);
			
		} else if (action.equals("confirm")) {
			result = true;
			confirm(args, callbackContext);
			
		} else if (action.equals("prompt")) {
			result = true;
			prompt(args, callbackContext);
		}
		return result;
	}
	
	private void alert(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		// Expected arguments are 0 message, 1 title and 2 button label; getString throws
		// JSONException when an index is missing.
		String message = args.getString(0);
		String title = args.getString(1);
		// Passing null for both the cancel text and the input to show gives a dialog with only the
		// OK button.
		String buttonLabel = isNullString(args.getString(2)) ? 
				MainApplication.getInstance().getString(R.string.mf_plugins_dialog_ok) : args.getString(2);
		
		// show dialog with one button (OK)
		show(message, title, buttonLabel, null, null, callbackContext);
	}
	
	private void confirm(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		String message = args.getString(0);
		String title = args.getString(1);
		// Index 2 must be a JSON array of labels and index 3 the cancel label.
		JSONArray buttonLabelsArray = args.getJSONArray(2);
		String cancelText = isNullString(args.getString(3)) ? 
				MainApplication.getInstance().getString(R.string.mf_plugins_dialog_cancel) : args.getString(3);
				
		// if buttonLabelsArray is empty, set the default "OK" button
		if (buttonLabelsArray.length() < 1) {
			// This adds to the caller's argument array, so an empty label list falls through to
			// the single-button branch with a default OK label.
			buttonLabelsArray.put(MainApplication.getInstance().getString(R.string.mf_plugins_dialog_ok));
		}
		
		// if buttonLabelsArray contains more than one item, show dialog with a list
		if (buttonLabelsArray.length() > 1) {
			
			// setItems needs a String[]. For example, the labels ["Yes","No"] give a two-row list,
			// and the page gets back the tapped label's text, not its index.
			List<String> buttonLabelsList = new ArrayList<String>();
			for (int i = 0; i < buttonLabelsArray.length(); i++) {
				buttonLabelsList.add(buttonLabelsArray.getString(i));
			}
			String[] buttonLabels = buttonLabelsList.toArray(new String[buttonLabelsList.size()]);
			
			// The title argument is not passed on; in the list form the message becomes the dialog
			// title.
			showList(message, buttonLabels, cancelText, callbackContext);
			
		} else {
			// show dialog with one button plus cancel
			show(message, title, buttonLabelsArray.getString(0), cancelText, null, callbackContext);
		}
	}
	
	private void prompt(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		String message = args.getString(0);
		String title = args.getString(1);
		JSONArray buttonLabels = args.getJSONArray(2);
		// Index 2 must hold at least two entries, OK then Cancel; getString(1) throws
		// JSONException on a shorter array.
		String okButtonText = isNullString(buttonLabels.getString(0)) ? 
				MainApplication.getInstance().getString(R.string.mf_plugins_dialog_ok) : buttonLabels.getString(0);
		String cancelButtonText =  isNullString(buttonLabels.getString(1)) ? 
				MainApplication.getInstance().getString(R.string.mf_plugins_dialog_cancel) : buttonLabels.getString(1);
		// getString never yields null, so prompt always passes a non-null default and always gets
		// the input field. alert and confirm pass null, which is how show tells the modes apart.
		String inputDefaultValue = args.getString(3);
				
		// show dialog with one input and two buttons (OK + Cancel)
		show(message, title, okButtonText, cancelButtonText, inputDefaultValue, callbackContext);
	}
	
	/**
	 * A null cancelText leaves out the negative button. A null inputDefaultValue leaves out the
	 * text field and makes OK answer without a message.
	 */
	private synchronized void show(final String message, final String title, final String okButtonText, 
			final String cancelText, final String inputDefaultValue, 
			final CallbackContext callbackContext) {
		
		final CordovaInterface cordova = this.cordova;
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
				// The EditText is created for every dialog but attached only when an input default
				// is given.
				final EditText promptInput = new EditText(cordova.getActivity());
				dlg.setMessage(message);
				dlg.setCancelable(true);
				
				// use Phonegap's behavior to show or not show the title
				if (!isNullString(title)) {
					dlg.setTitle(title);
				}
				
				// use Phonegap's behavior to show or not show the input (in order to support the prompt method)
				if (inputDefaultValue != null) {
					promptInput.setText(inputDefaultValue);
					dlg.setView(promptInput);
				}
				
				dlg.setPositiveButton(okButtonText,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
							// In prompt mode the typed text, not the default, is returned as the
							// OK message.
							if (inputDefaultValue != null) {
								callbackContext
										.sendPluginResult(new PluginResult(PluginResult.Status.OK, promptInput.getText()
												.toString()));
							} else {
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
							}
						}
					});
				// A cancelled or dismissed dialog answers the page's error callback; NO_RESULT
				// would answer no callback at all.
				dlg.setOnCancelListener(new AlertDialog.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						dialogInterface.dismiss();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
				});
				// alert passes null here, so its dialog has only OK. Because the dialog is
				// cancelable, back or an outside touch still answers ERROR through the cancel
				// listener.
				if (cancelText != null) {
					
					dlg.setNegativeButton(cancelText, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
						}
					});
				}
				dlg.create();
				dlg.show();
			}
		};
		// Dialogs must be built and shown on the UI thread, so the work is posted there. show
		// returns before the dialog appears, and the answer comes later through callbackContext.
		cordova.getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * This is the list form of show for confirm calls with several labels; each row is a choice
	 * and there is no positive button.
	 */
	private synchronized void showList(final String message, final String[] buttonLabels, final String cancelText, 
			final CallbackContext callbackContext) {
		
		final CordovaInterface cordova = this.cordova;
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
				dlg.setTitle(message);
				dlg.setItems(buttonLabels, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						// which is the index of the tapped row, so it maps straight into
						// buttonLabels.
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, buttonLabels[which]));
					}
				});
				// Back or an outside touch answers ERROR, the same as the negative button, so the
				// page cannot tell the two apart.
				dlg.setOnCancelListener(new AlertDialog.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
				});
				if (cancelText != null) {
					
					dlg.setNegativeButton(cancelText, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
						}
					});
				}
				dlg.create();
				dlg.show();
			}
		};
		cordova.getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * Determine if a string is null or its' value is equal to the default Cordova string value.
	 * @param stringParameter string to validate
	 * @return true if the string is null
	 */
	private boolean isNullString(final String stringParameter) {
		// JSONArray.getString turns a JSON null into the text "null". Both forms therefore count
		// as absent, and a label whose real text is "null" is replaced by the default as well.
		return stringParameter == null || stringParameter.equals("null");
	}
}
