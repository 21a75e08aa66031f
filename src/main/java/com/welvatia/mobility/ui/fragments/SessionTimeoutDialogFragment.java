/*
 * A modal re-login dialog. It clears web view cookies, shows the account's user name read-only,
 * and asks for a password. Login, from the Done key or the Log In button, logs out of the current
 * login provider and then logs in again with the account's user name, customer record and the
 * typed password. Success, failure and Exit each hide the loading mask, dismiss the dialog and
 * report to the host through Listener. onAttach requires the host to implement Listener, so the
 * host must do so before the dialog is shown. The displayed user name is kept in saved state
 * across recreation.
 */
package com.welvatia.mobility.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.ui.views.LoadingMask;

public class SessionTimeoutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String TAG = SessionTimeoutDialogFragment.class.getSimpleName();
	private static final String USER_NAME_TAG = "UserNameTag";
	private EditText usernameField;
	private EditText passwordField;
	private LoadingMask loadingMask;
	private Listener listener;

	@SuppressLint("InflateParams") @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();

		// Cookies are cleared each time the dialog is built, including when it is rebuilt after
		// recreation.
		MainApplication.getInstance().getWebViewCookieManager().clearCookies(activity);

		loadingMask = new LoadingMask(activity);

		// Create the dialog view from XML
		final View layout = activity.getLayoutInflater()
				.inflate(R.layout.webview_auth_dialog, null);
		TextView instruction = (TextView) layout.findViewById(R.id.instruction);
		usernameField = (EditText) layout.findViewById(R.id.usernameEdit);
		passwordField = (EditText) layout.findViewById(R.id.passwordEdit);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME actions arrive with a null event, so the Done check comes first. A hardware
				// Enter is handled only on key down, which avoids a second login on key up.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					attemptLogin();
					handled = true;
				}
				return handled;
			}
		});

		//the user name should be display only
		usernameField.setEnabled(false);
		// TYPE_NULL together with the disabled state keeps the keyboard from editing the name.
		usernameField.setInputType(InputType.TYPE_NULL);
		instruction.setText(activity.getString(R.string.mf_network_ReLoginPrompt));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

		final String username = getUsername(savedInstanceState);
		usernameField.setText(username);

		dialogBuilder.setTitle(R.string.mf_network_AuthenticationRequired).setView(layout)
				.setCancelable(false) //we handle not allowing the exit button
				.setPositiveButton(R.string.mf_login_LogIn, this)
				.setNegativeButton(activity.getString(R.string.mf_generic_Exit), this);

		AlertDialog dialog = dialogBuilder.create();
		// The dialog's own setCancelable(true) replaces the builder's false. Outside touches are
		// blocked by setCanceledOnTouchOutside and the back key by the key listener below.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		// Do not allow the back button to dismiss the dialog
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes both the down and up events of back, so the dialog stays
				// open.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The text shown, not the account value, is saved, and getUsername reads it back on
		// recreation.
		String retainedUserName = usernameField.getText().toString();
		savedInstanceState.putString(USER_NAME_TAG, retainedUserName);
	}

	private String getUsername(Bundle savedInstanceState) {
		final String username;
		// A saved non-null name wins. Otherwise the name comes from the current account.
		if (savedInstanceState != null && savedInstanceState.containsKey(USER_NAME_TAG) &&
				savedInstanceState.getString(USER_NAME_TAG) != null) {
			//this bundle is always cleared the DialogFragment is destroyed so if it does not exists when its not a re-show of DialogFragment
			username = savedInstanceState.getString(USER_NAME_TAG);
		}
		else {
			//this is used if its the first time the onCreateDialog while showing the DialogFragment
			username = MainApplication.getInstance().getUserAccount().getUserName();
		}
		return username;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		if (whichButton == AlertDialog.BUTTON_POSITIVE) {
			attemptLogin();
		}
		else if (whichButton == AlertDialog.BUTTON_NEGATIVE) {
			cancel();
		}
	}

	private void attemptLogin() {
		loadingMask.showLoadingMask();
		UserAccount userAccount = MainApplication.getInstance().getUserAccount();
		// Login uses the account's user name, not the text in the field.
		final String username = userAccount.getUserName();
		String userPass = passwordField.getText().toString();
		CPSCustomerRecord customerRecord = userAccount.getCustomerRecord();
		// The provider is logged out first so that the login starts a new session.
		userAccount.getLoginProvider().logout(getActivity());
		userAccount.getLoginProvider()
				.login(username, userPass, customerRecord, new IRequestHandler() {
					@Override
					public void requestSucceeded() {
						loadingMask.hideLoadingMask();
						// Dismissed before the listener runs, in success, failure and cancel
						// alike.
						dismiss();
						listener.onReauthSuccess(username);
					}

					@Override
					public void requestFailed(String userReadableErrorMessage) {
						loadingMask.hideLoadingMask();
						dismiss();
						listener.onReauthFailure(userReadableErrorMessage);
					}
				});
	}

	private void cancel() {
		loadingMask.hideLoadingMask();
		dismiss();
		listener.onReauthCancel();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (SessionTimeoutDialogFragment.Listener) context;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the required interface.
			throw new ClassCastException(context.toString() + " must implement Listener for " + TAG);
		}
	}

	public interface Listener {
		void onReauthSuccess(String username);

		void onReauthFailure(String userReadableErrorMessage);

		void onReauthCancel();
	}

}
