/*
 * Captures the activity's content view as a bitmap and mails it as a PNG attachment through
 * Mailer. screenshotAndSend captures and sends at once. screenshotAnnotateAndSend stores the
 * callback and the mail configuration in fields and opens AnnotationActivity with the PNG bytes;
 * onActivityResult then sends the returned image using that stored configuration. Both paths write
 * the image to a screenshots folder under the public pictures directory and report the mail
 * outcome to the JavaScript callback.
 */
package com.welvatia.mobility.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.welvatia.mobility.util.Iso8601DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSharer extends CordovaPlugin {

	/**
	 * Request code that onActivityResult matches to recognise the annotation activity's reply.
	 */
	public static final int ANNOTATION_ACTIVITY_CODE = 9002;
	private static final String TAG = ScreenSharer.class.getSimpleName();

	/**
	 * Held between starting AnnotationActivity and its result; a second annotate call before the
	 * first returns overwrites both fields.
	 */
	private CallbackContext _storedCallbackContext;
	private JSONObject _storedMailConfig;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		boolean validAction = false;

		if (action.equals("screenshotAndSend")) {

			validAction = true;
			// Capture reads the view's drawing cache, so both actions run on the UI thread, and
			// execute returns before the capture happens.
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					_screenshotAndSend(args, callbackContext);
				}
			});
		}
		else if (action.equals("screenshotAnnotateAndSend")) {

			validAction = true;
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					_screenshotAnnotateAndSend(args, callbackContext);
				}
			});
		}

		return validAction;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// A null intent, for example when the activity finishes without setting a result, sends
		// nothing to the stored callback.
		if (requestCode == ANNOTATION_ACTIVITY_CODE && intent != null) {
			final byte[] pictureBytes = intent.getByteArrayExtra("annotatedScreenshot");
			final Bitmap annotatedImage = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
			this._sendEmailWithConfigScreenshotAndCallbackId(this._storedMailConfig, annotatedImage, this._storedCallbackContext);
		}
	}

	private void _screenshotAndSend(JSONArray args, CallbackContext context) {

		final JSONObject mailConfig = this._parseOptionalMailConfig(args);
		final Bitmap image = this._takeScreenshot();
		this._sendEmailWithConfigScreenshotAndCallbackId(mailConfig, image, context);
	}

	private void _screenshotAnnotateAndSend(JSONArray args, CallbackContext context) {

		final Bitmap image = this._takeScreenshot();
		this._storedCallbackContext = context;
		this._storedMailConfig = this._parseOptionalMailConfig(args);

		final Intent i = new Intent(cordova.getActivity(), AnnotationActivity.class);

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect; the bytes travel to
		// AnnotationActivity under "screenshot".
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final byte[] tempData = stream.toByteArray();
		i.putExtra("screenshot", tempData);

		cordova.startActivityForResult(this, i, ANNOTATION_ACTIVITY_CODE);
	}

	private Bitmap _takeScreenshot() {

		final View v = cordova.getActivity().findViewById(android.R.id.content);
		v.setDrawingCacheEnabled(true);
		// The copy is made while the cache is still enabled, because disabling it may release the
		// cached bitmap.
		Bitmap image = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);

		return image;
	}

	private void _sendEmailWithConfigScreenshotAndCallbackId(JSONObject mailConfig, Bitmap image, final CallbackContext callbackContext) {

		try {
			final JSONArray recipientArraySource = mailConfig.optJSONArray("recipientAddresses");
			final String subject = mailConfig.optString("subject");
			final String message = mailConfig.optString("message");
			final boolean isHTML = mailConfig.optBoolean("isHTML");
			final JSONArray jsonAttachments = mailConfig.optJSONArray("attachments");

			final List<JSONObject> attachmentObjects = new ArrayList<JSONObject>();
			String[] subscribers;

			if (recipientArraySource != null) {
				subscribers = new String[recipientArraySource.length()];

				for (int i = 0; i < recipientArraySource.length(); i++) {
					subscribers[i] = recipientArraySource.getString(i);
				}
			}
			else {
				// Without recipientAddresses the mail is sent with an empty recipient list.
				subscribers = new String[] {};
			}

			if (jsonAttachments != null) { // Load the passed in data attachments, if present
				for (int i = 0; i < jsonAttachments.length(); i++)
					attachmentObjects.add(jsonAttachments.getJSONObject(i));
			}

			// Add screen shot attachment
			final JSONObject screenshotAttachmentData = this._getScreenshotAttachment(image);
			if (screenshotAttachmentData == null) {
				callbackContext.error("Failed to write the screenshot");
				return;
			}
			// The screenshot is the last attachment, after any supplied in attachments.
			attachmentObjects.add(screenshotAttachmentData);

			// Mailer decides when these run; they only turn its outcome into a result for the
			// JavaScript callback.
			final Runnable successCallback = new Runnable() {

				@Override
				public void run() {
					callbackContext.success();
				}
			};

			final Runnable errorCallback = new Runnable() {

				@Override
				public void run() {
					callbackContext.error("An error occurred while sending Mail");
				}
			};

			final Mailer mailer = Mailer.getInstance();
			mailer.sendMail(subscribers, subject, message, isHTML, attachmentObjects, successCallback, errorCallback);
		}
		catch (JSONException e) {
			// Reached, among other JSON errors, when getJSONObject finds an attachments entry that
			// is not an object.
			callbackContext.error("Invalid JSON in MailConfig");
		}
	}

	private JSONObject _getScreenshotAttachment(Bitmap image) throws JSONException {

		final File screenshotStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		final File screenshotDirectory = new File(screenshotStorageDir, "screenshots");

		Log.v("ScreenSharer", "Saving Screenshot to: " + screenshotDirectory);

		// mkdir also returns false when the folder already exists, so the warning is logged then
		// too; it does not create missing parent folders.
		final boolean madeDirs = screenshotDirectory.mkdir();

		if (!madeDirs) {
			Log.w(TAG, screenshotDirectory.getName() + " directory was not created.");
		}

		final Iso8601DateFormat df = new Iso8601DateFormat();
		final String dateString = df.iso8601StringFromDate(new Date());

		final JSONObject attachmentData = new JSONObject();
		// Naming by the current ISO 8601 timestamp gives each capture its own file unless two fall
		// on the same timestamp.
		final String fileName = String.format("screenshot-%s.png", dateString);
		final File screenshotFile = new File(screenshotDirectory, fileName);

		FileOutputStream stream = null;

		try {
			stream = new FileOutputStream(screenshotFile);
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		catch (FileNotFoundException e) {
			// A write failure gives no attachment, and no mail is sent.
			Log.e("ScreenSharer", "Failed to write screenshot to disk.", e);
			return null;
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e) {
					Log.wtf("ScreenSharer", "Failed to close the screenshot writing stream.", e);
				}
			}
		}

		// The attachment refers to the file on disk by path rather than carrying the image bytes.
		attachmentData.put("displayName", fileName);
		attachmentData.put("filePath", screenshotFile.getAbsolutePath());
		attachmentData.put("mimeType", "image/png");

		return attachmentData;
	}

	private JSONObject _parseOptionalMailConfig(final JSONArray args) {

		// A missing or non-object first argument becomes an empty config, so every opt lookup
		// falls back to its default: no recipients, an empty subject and message, and isHTML
		// false.
		JSONObject mailConfig = args.optJSONObject(0);

		if (mailConfig == null) {
			mailConfig = new JSONObject();
		}

		return mailConfig;
	}
}
