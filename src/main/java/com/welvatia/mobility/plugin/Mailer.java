/*
 * Opens the system chooser with an ACTION_SEND_MULTIPLE mail intent built from recipients,
 * subject, body and file attachments. It serves both page calls through execute and native callers
 * through sendMail on the shared instance. The first Mailer initialized registers itself as the
 * shared one and clears that on destroy. Success is reported when the chooser's activity result
 * returns, whatever its result code. The error callback runs only when starting the chooser throws
 * ActivityNotFoundException.
 */
package com.welvatia.mobility.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.welvatia.mobility.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin for passing email parameters to the native Mail app.
 */
public class Mailer extends CordovaPlugin {
	
	private static final String TAG = "Mailer";
    private static final int MAILER_INTENT_CODE = 9001;
    
	/**
	 * This field is volatile for the double-checked set in pluginInitialize. It is null until a
	 * Mailer is initialized and again after the registered one is destroyed.
	 */
	private static volatile Mailer _sharedMailer;

    /**
     * Only the most recent success callback is held, so a second send before the first result
     * arrives replaces it.
     */
    private Runnable _mailCompletionCallback;

    /**
     * Retrieve the shared instance.
     * @return shared instance of class, may be null.
     */
    public static Mailer getInstance() {
        return _sharedMailer;
    }

    /**
     * Send an email without a CordovaCallbackContext.
     * @param recipients list of mail recipients.
     * @param subject subject line.
     * @param message body of the mail.
     * @param isHtml true if HTML format is used.
     * @param attachmentJSONObjects array of JSONObjects containing filePaths to attachments.
     * @param successCallback callback to run on success.
     * @param errorCallback callback to run on failure.
     * @throws JSONException on error performing send.
     */
    public void sendMail(
            final String[] recipients,
            final String subject,
            final String message,
            final boolean isHtml,
            final List<JSONObject> attachmentJSONObjects,
            final Runnable successCallback,
            final Runnable errorCallback) throws JSONException {
        _sendMail(recipients, subject, message, isHtml, attachmentJSONObjects, successCallback, errorCallback);
    }
	
	@Override
	protected void pluginInitialize() {
		
		super.pluginInitialize();
		
		// Only the first instance to get here registers; later instances are left unregistered
		// while it lives.
		if (_sharedMailer == null) {
			synchronized (this) {
				if (_sharedMailer == null) {
					_sharedMailer = this;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The next view's Mailer, on the activity of the next login, takes over.
		if (_sharedMailer == this) {
			// Only the registered instance clears the field, so destroying any other Mailer leaves
			// the shared one in place.
			_sharedMailer = null;
		}
	}

	@Override
	public boolean execute(final String action,
			final JSONArray jsonArgs,
			final CallbackContext callbackContext) throws JSONException {
		
		// The arguments are one JSON object at index 0, and every key is optional: missing arrays
		// give null, missing strings "" and a missing isHTML false.
		JSONObject properties = jsonArgs.getJSONObject(0);
		JSONArray recipients = properties.optJSONArray("recipientAddresses");
		String subject = properties.optString("subject");
		String message = properties.optString("message");
		boolean isHTML = properties.optBoolean("isHTML");
		JSONArray attachments = properties.optJSONArray("attachments");

        final String[] recipientArr;
		List<JSONObject> attachmentList = new ArrayList<JSONObject>();
		
		if (recipients != null) {
            recipientArr = new String[recipients.length()];
			for (int i = 0; i < recipients.length(); i++) {
                recipientArr[i] = recipients.getString(i);
			}
        } else {
            // An empty array makes _sendMail skip EXTRA_EMAIL, so the mail app opens with no
            // recipient.
            recipientArr = new String[0];
		}
		
		if (attachments != null) {
			for (int i = 0; i < attachments.length(); i++) {
				attachmentList.add(attachments.getJSONObject(i));
			}
		}
		
		// The page's callbacks are wrapped in Runnables so page calls and native sendMail calls
		// share _sendMail.
		Runnable successCallback = new Runnable() {
			@Override
			public void run() {
				callbackContext.success();
            }
		};
		
		Runnable errorCallback = new Runnable() {
			@Override
			public void run() {
				callbackContext.error("An error occurred while sending Mail");
			}
		};
		
		_sendMail(recipientArr, subject, message, isHTML, attachmentList, successCallback, errorCallback);

        // The action name is never checked, so any action is handled as a send and reported as
        // accepted.
        return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == MAILER_INTENT_CODE) {
            Log.v(TAG, "Got result for mailer");
            // This runs for any result code, so backing out of the mail app also reports success.
            // The callback was stored before the chooser started, so it is set when this request
            // code returns.
            _mailCompletionCallback.run();
        }
    }
	
	private void _sendMail(
            final String to[],
            final String subject,
			final String message,
            final boolean isHTML,
            final List<JSONObject> attachments,
            final Runnable successCallback,
			final Runnable errorCallback) throws JSONException {
		
        Log.v(TAG, "Opening intent for mail");

		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		
		// An empty or null recipient list leaves EXTRA_EMAIL out rather than sending an empty
		// array.
		if (to != null && to.length > 0) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        }
		
		addSubjectAndMessage(subject, message, emailIntent);
		// The MIME type filters which apps the chooser offers: isHTML true sets "text/plain" and
		// false sets "message/rfc822".
		String emailIntentType = isHTML ? "text/plain" : "message/rfc822";
		emailIntent.setType(emailIntentType);
		addAttachments(attachments, emailIntent);
		
		Activity activity = cordova.getActivity();
		
		try {
			String selectClientString = activity.getResources().getString(R.string.mailer_select_client);
			Intent chooser = Intent.createChooser(emailIntent, selectClientString);
            // The callback is stored before the activity starts so that onActivityResult finds it;
            // if the start fails it stays stored anyway.
            _mailCompletionCallback = successCallback;
			cordova.startActivityForResult(this, chooser, MAILER_INTENT_CODE);

		} catch (ActivityNotFoundException anfe) {
			// The user gets a toast naming the problem, and the caller gets the error callback
			// instead of a result.
			Log.w(TAG, "Error occurred while starting Mail activity");
			String noClientString = activity.getResources().getString(R.string.mailer_no_client);
			Toast.makeText(activity, noClientString, Toast.LENGTH_SHORT).show();
			errorCallback.run();
		}
	}

	private Intent addSubjectAndMessage(final String subject, 
			final String message, final Intent emailIntent) {

		// Empty strings, which optString returns for missing keys, are left out instead of being
		// sent as blank extras.
		if (subject != null && !subject.isEmpty()) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
		if (message != null && !message.isEmpty()) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		}
		return emailIntent;
	}

	private Intent addAttachments(final List<JSONObject> attachments, final Intent emailIntent) throws JSONException {
		
		if (attachments != null && !attachments.isEmpty()) {
			ArrayList<Uri> data = new ArrayList<Uri>();
			
			for (JSONObject attachment : attachments) {
				File attachmentFile = new File(attachment.getString("filePath"));
				Uri uriAttachment = Uri.fromFile(attachmentFile);
				data.add(uriAttachment);
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, data);
		}
		return emailIntent;
	}
}
