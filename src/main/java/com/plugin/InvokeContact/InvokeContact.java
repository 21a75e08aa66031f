/*
 * Shows a native dialog, at the request of JavaScript, with buttons that open the SMS, phone or
 * email app for the contact values passed in. execute reads the first argument object and hands
 * the work to Cordova's thread pool, which posts dialog construction to the UI thread. The success
 * callback fires once the prompt is posted, without waiting for the user to choose. A button is
 * added only when its value is non-empty, is enabled only when some activity can handle its URI,
 * and dismisses the dialog after launching. Any other action reports the caller's error message
 * and returns false.
 */
package com.plugin.InvokeContact;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvatia.mobility.application.MainApplication;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvokeContact extends CordovaPlugin {

    /**
     * The only action name execute accepts; any other name takes the error path.
     */
    private static final String PROMPT_ACTION = "promptForContact";

    /**
     * Keys into the argument object: sms, tel and email hold contact values, and each *ButtonText
     * key holds the label placed before its value.
     */
    public final static String ERROR_MESSAGE = "errorMessage";
    public static final String SMS_NUMBER = "sms";
    public static final String PHONE_NUMBER = "tel";
    public static final String SMS_BUTTON_TEXT = "smsButtonText";
    public static final String EMAIL = "email";
    public static final String EMAIL_BUTTON_TEXT = "mailtoButtonText";
    public static final String TEL_BUTTON_TEXT = "telButtonText";

    /**
     * Executes the request.
     * 
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return                True if the action was valid, false otherwise.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException 
    {
        // The first argument must be a JSON object. It is read for every action, because the error
        // path also takes its message from it.
        final JSONObject passedArguments = (JSONObject) args.get(0);
        boolean validAction = true;
        if(PROMPT_ACTION.equals(action)) 
        {
            // Runs off the calling thread. Success is reported as soon as promptForContact has
            // posted its UI work, not when a button is pressed.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    promptForContact(passedArguments);
                    callbackContext.success();
                }
            });
        }
        else 
        {
			// If the errorMessage key is absent, getString throws JSONException out of execute
			// instead of sending this error.
			callbackContext.error(passedArguments.getString(ERROR_MESSAGE));
			validAction = false;
        }
        return validAction;
    }

    private void promptForContact(final JSONObject passedArguments)
    {
        // Dialog views must be built and shown on the UI thread, so both steps are posted there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = buildAlertDialog(passedArguments);
                alertDialog.show();
            }
        });
    }

    private AlertDialog buildAlertDialog(final JSONObject passedArguments)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity());
        final AlertDialog alertDialog = alertDialogBuilder.create();

        LinearLayout buttonContainer = new LinearLayout(cordova.getActivity());
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // A tap on the container outside any button also dismisses the dialog.
        buttonContainer.setOnClickListener(new OnClickListener() {	
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
        // getString throws when a key is missing, which skips every later check. For example, with
        // no "tel" key only the SMS button is added and email is never checked, but the dialog is
        // still shown with whatever buttons it already holds.
        try
        {
            if(!(passedArguments.getString(SMS_NUMBER).isEmpty()))
            {
                Button smsButton = initSmsButton(passedArguments, alertDialog);
                buttonContainer.addView(smsButton);
            }

            if(!(passedArguments.getString(PHONE_NUMBER).isEmpty()))
            {
                Button telButton = initTelButton(passedArguments, alertDialog);
                buttonContainer.addView(telButton);
            }

            if(!(passedArguments.getString(EMAIL).isEmpty())) 
            {
                Button emailButton = initEmailButton(passedArguments, alertDialog);
                buttonContainer.addView(emailButton);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        alertDialog.setView(buttonContainer);

        alertDialogBuilder.setCancelable(true);
        // Lets the back key or a touch outside the dialog close it without launching anything.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    private Button initSmsButton(JSONObject passedArguments, final AlertDialog alertDialog) throws JSONException
    {
        final String smsNumber = passedArguments.getString(SMS_NUMBER);
        // For example, smsButtonText "Text" and sms "5550100" give the label "Text 5550100".
        final String buttonText = (passedArguments.getString(SMS_BUTTON_TEXT)).concat(" ").concat(smsNumber);

        Button smsButton = new Button(cordova.getActivity());
        smsButton.setText(buttonText);
        // The button stays visible but disabled when no installed app can open an sms: URI.
        smsButton.setEnabled(isIntentAvailable("sms", smsNumber));
        smsButton.setBackgroundColor(Color.TRANSPARENT);
        // Clearing the transformation shows the label exactly as given, so a theme's all-caps
        // button style does not apply.
        smsButton.setTransformationMethod(null);

        smsButton.setOnClickListener(new OnClickListener() 
        {	
            public void onClick(View v) 
            {
                // Opens the "sms:" URI in whichever app handles it, then closes the prompt.
                cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsNumber)));
                alertDialog.dismiss();
            }
        });

        return smsButton;
    }

    private Button initTelButton(JSONObject passedArguments, final AlertDialog alertDialog) throws JSONException
    {
        final String phoneNumber = passedArguments.getString(PHONE_NUMBER);
        final String buttonText = (passedArguments.getString(TEL_BUTTON_TEXT)).concat(" ").concat(phoneNumber);
        
        Button telButton = new Button(cordova.getActivity());
        telButton.setText(buttonText);
        // Same pattern as the SMS button, checking and launching a "tel:" URI.
        telButton.setEnabled(isIntentAvailable("tel", phoneNumber));
        telButton.setBackgroundColor(Color.TRANSPARENT);
        telButton.setTransformationMethod(null);

        telButton.setOnClickListener(new OnClickListener() 
        {	
            public void onClick(View v) 
            {
                cordova.getActivity().startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber)));
                alertDialog.dismiss();
            }
        });

        return telButton;
    }

    private Button initEmailButton(JSONObject passedArguments, final AlertDialog alertDialog) throws JSONException
    {
        final String email = passedArguments.getString(EMAIL);
        final String buttonText = (passedArguments.getString(EMAIL_BUTTON_TEXT)).concat(" ").concat(email);
        
        Button emailButton = new Button(cordova.getActivity());
        emailButton.setText(buttonText);
        // Enabled only if an activity resolves "mailto:" followed by the address.
        emailButton.setEnabled(isIntentAvailable("mailto", email));
        emailButton.setBackgroundColor(Color.TRANSPARENT);
        emailButton.setTransformationMethod(null);

        emailButton.setOnClickListener(new OnClickListener() 
        {	
            public void onClick(View v) 
            {
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
                cordova.getActivity().startActivity(intent);
                alertDialog.dismiss();
            }
        });

        return emailButton;
    }

    /*check to see if any app on the device of this user will handle this kind of intent*/
	public static boolean isIntentAvailable(String action, String contact) {
		// Uses the application context, so this static check needs no activity or plugin instance.
		final PackageManager mgr = MainApplication.getAppContext().getPackageManager();
		// Builds the same URI the buttons launch, for example "tel" and "5550100" give
		// "tel:5550100".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.concat(":").concat(contact)));
		// MATCH_DEFAULT_ONLY keeps only activities that an implicit startActivity could pick. A
		// result of at least one match counts as available.
		List<ResolveInfo> list = mgr.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

 }
