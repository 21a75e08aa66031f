/*
 * Builds the settings screen. It shows the app version, the signed-in user's name and stored
 * customer id, and wires buttons for logout, the system app-details page and, in source client
 * mode only, reloading the app's web code. Logout passes through a demo-mode warning for demo
 * accounts, then a confirm dialog, before MainApplication logs the user out. The brand color from
 * the app config is applied to all three buttons.
 */
package com.welvatia.mobility.ui.fragments.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.session.AppConfigManager;
import com.welvatia.mobility.util.ViewUtils;

public class SettingsFragment extends Fragment {
	
	private static final String TAG = SettingsFragment.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final Activity activity = getActivity();
		
		// Only an ApplicationActivity host gets its action bar shown here; any other host keeps
		// its action bar as it is.
		if (activity instanceof ApplicationActivity)
			
			((ApplicationActivity) activity).getSupportActionBar().show();

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View view = inflater.inflate(R.layout.settings, container, false);
		
		TextView versionNumberTextView = (TextView) view.findViewById(R.id.versionNumber);
		versionNumberTextView.setText(MainApplication.getApplicationVersionName());
		
		Button logoutBtn = (Button) view.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View logoutButtonView) {
				
				onLogoutPressed();
			}
		});
		// The logout button gets the brand color as its background, while the other buttons get it
		// as their text color.
		logoutBtn.setBackgroundColor(AppConfigManager.getAppConfigModel().getBrandingColorInt(activity));
		
		TextView userNameTextView = (TextView) view.findViewById(R.id.username);
		TextView customerNameTextView = (TextView) view.findViewById(R.id.customerId);
		
		UserAccount userAccount = MainApplication.getInstance().getUserAccount();
		
		userNameTextView.setText(userAccount.getUserName());
		// This shows the stored customer id, not a customer name, despite the view's variable
		// name.
		customerNameTextView.setText(userAccount.getStoredCustomerId());
		
		Button appInfoBtn = (Button) view.findViewById(R.id.appInfoBtn);
		appInfoBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View appInfoButtonView) {
				
				// Opens the system details page for this app's own package. If no activity handles
				// that action, ActivityNotFoundException is thrown and caught below.
				String pkgName = activity.getApplicationContext().getPackageName();
				
				try {
					
				    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				    intent.setData(Uri.parse("package:" + pkgName));				    
				    startActivity(intent);
				    
				} catch (ActivityNotFoundException e) {

					// fall back to the general application list
					Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
				    startActivity(intent);								
				}
			}
		});		
		appInfoBtn.setTextColor(AppConfigManager.getAppConfigModel().getBrandingColorInt(activity));
		
		
		// if in src client mode, make the refresh button visible		
		if (MobileToolsApplication.getClientMode().equals(MobileToolsApplication.CLIENT_MODE_SRC)) {
			
			Button refreshAppCodeBtn = (Button) view.findViewById(R.id.refreshAppCodeBtn);
			refreshAppCodeBtn.setTextColor(AppConfigManager.getAppConfigModel().getBrandingColorInt(activity));
			refreshAppCodeBtn.setVisibility(View.VISIBLE);
			
			refreshAppCodeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View refreshButtonView) {
					
					// Hands the captured activity to MobileToolsApplication to reload the web
					// view.
					MobileToolsApplication.loadWebView(activity);
				}
			});
		}
		
		return view;
	}

	/**
	 * Follows the same flow as the drawer's exit: demo accounts are warned first, then the confirm
	 * dialog is shown.
	 */
	private void onLogoutPressed() {
		
		UserAccount userAccount = MainApplication.getInstance().getUserAccount();

		// if demo, warn user about exiting
		if (userAccount.getCustomerRecord().isDemo()) {

			ViewUtils.showLeavingDemoModeWarningDialog(
				getActivity(),
				new Runnable() {
					@Override public void run() {
						showLogoutDialog();
					}
				}
			);

		} else {

			showLogoutDialog();
		}
	}
	
	private void showLogoutDialog() {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// set title
		alertDialogBuilder.setTitle(R.string.mf_settings_Logout);

		// set dialog message
		alertDialogBuilder.setMessage(R.string.mf_settings_AreYouSure);
		
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Logs out with the activity hosting the fragment at click time, not the one
				// captured when the view was made.
				MainApplication.getInstance().logout(SettingsFragment.this.getActivity());
			}
		});
		
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cancel only dismisses the dialog; the session stays as it was.
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
