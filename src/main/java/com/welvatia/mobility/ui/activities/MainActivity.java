/*
 * Hosts the app's drawer screen. onCreate inflates the main layout, adds the navigation drawer
 * fragment through the Router, brands the toolbar and status bar from the app config, and installs
 * a layout listener that watches the soft keyboard. onStart registers the activity with the
 * application and switches the resource locale to the user's preferred language. Keyboard changes
 * are pushed to NotificationCenter as shown or hidden notifications that carry an approximate
 * keyboard height in dp. Back presses go to the drawer fragment, which is found by the same tag
 * used when it was added.
 */
package com.welvatia.mobility.ui.activities;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.routing.Router;
import com.welvatia.mobility.session.AppConfigManager;
import com.welvatia.mobility.session.AppConfigModel;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.util.Locale;

/**
 * This activity is the main activity. The sole purpose of this activity is hold
 * the {@link com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment}
 * and an action bar.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Callback for soft keyboard transitions, with heightDiff in dp. The constants name the two
	 * notifications and give the dp thresholds used to decide that the keyboard is up.
	 */
	public interface OnKeyboardVisibilityListener {
		String SOFT_KEYBOARD_SHOWN = "SOFT_KEYBOARD_SHOWN";
		String SOFT_KEYBOARD_HIDDEN = "SOFT_KEYBOARD_HIDDEN";

		int PHYSICAL_SOFT_KEYBOARD_DEFAULT_DP = 150;
		int VIRTUAL_SOFT_KEYBOARD_DEFAULT_DP = 100;
		/**
		 * Added to the pixel difference before it is divided by density. At density 2 it therefore
		 * adds 25 dp to the reported height, not 50.
		 */
		int SOFT_KEYBOARD_AUTO_COMPLETE_SPACER = 50;

		void onVisibilityChanged(boolean visible, int heightDiff);
	}

	private DrawerLayout	drawerLayout;
	private ViewGroup		drawerContainer;

	@Override
	protected void onStart() {
		super.onStart();
		MainApplication app = (MainApplication) getApplication();
		app.setCurrentActivity(this);

		UserAccount userAccount = app.getUserAccount();
		// Built from the language code alone, so no country or region variant is applied.
		Locale locale = new Locale(userAccount.getPreferredLanguageCode());

		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		// This runs on every onStart and rereads the account, so a language changed while the
		// activity was stopped is applied when it returns.
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerContainer = (ViewGroup) findViewById(R.id.left_drawer);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = new NavigationDrawerFragment();

		// onBackPressed looks the fragment up by this tag, so the two must stay the same.
		Router.getInstance().addResourceFragment(fragmentManager, 0, fragment,
		                                         NavigationDrawerFragment.FRAGMENT_TRANSACTION_TAG);


		Toolbar toolbar = (Toolbar) findViewById(R.id.mfAction);
		setSupportActionBar(toolbar);

		AppConfigModel appConfigModel = AppConfigManager.getAppConfigModel();
		appConfigModel.applyBrandingToStatusBar(this);
		toolbar.setBackgroundColor(appConfigModel.getBrandingColorInt(this));

		setKeyboardListener(new OnKeyboardVisibilityListener() {
			@Override
			public void onVisibilityChanged(boolean visible, int heightDiff) {
				Log.i("TAG", "keyboard is visible: " + visible);
				NotificationCenter.pushNotification(
						visible ? OnKeyboardVisibilityListener.SOFT_KEYBOARD_SHOWN : OnKeyboardVisibilityListener.SOFT_KEYBOARD_HIDDEN,
						null,
						heightDiff
				);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content
		// view
		boolean drawerOpen = drawerLayout.isDrawerOpen(drawerContainer);
		// Every menu item is hidden while the drawer is open and shown again when it is closed.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(!drawerOpen);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Try to reroute back press events to the current resource fragment
		NavigationDrawerFragment navFrag = (NavigationDrawerFragment) getSupportFragmentManager()
		                                                                         .findFragmentByTag(NavigationDrawerFragment.FRAGMENT_TRANSACTION_TAG);
		// super.onBackPressed is never called, so all back handling rests with the drawer
		// fragment.
		navFrag.onBackPressed();
	}

	public void setDrawerLocked(final boolean isLocked) {
		// Posted to the UI thread, so callers on any thread may use it. Locking closed also blocks
		// opening the drawer by swipe.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawerLayout.setDrawerLockMode(isLocked ?
						DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		});
	}

	/**********************************************************************************************/
	/*          OnKeyboardVisibility Notifier                                                                                */
	public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
		// The first child of the content frame is the root of the layout set by setContentView, so
		// this must run after setContentView, as it does in onCreate.
		final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// Computed once, when the listener is created.
			private final int estimatedKeyboardDP = getEstimatedKeyboardHeight();
			private final Rect _rect = new Rect();
			// Starts false, so layouts that find the keyboard hidden are ignored until it first
			// appears. Only changes of state reach the listener.
			private boolean wasOpened;

			@Override
			public void onGlobalLayout() {

				// convert the dp to pixels
				int estimatedKeyboardHeight = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						estimatedKeyboardDP,
						activityRootView.getResources().getDisplayMetrics());

				// Get the visible area of the window.
				activityRootView.getWindowVisibleDisplayFrame(_rect);

				// Conclude whether the keyboard is shown or not.
				float heightDiff = activityRootView.getRootView().getHeight() - (_rect.bottom - _rect.top);
				// Example: a 1920 px root and a 1000 px visible frame give a difference of 920. A
				// 198 dp threshold at density 3 is 594 px, so the keyboard counts as shown.
				boolean isShown = heightDiff >= estimatedKeyboardHeight;

				if (isShown == wasOpened) {
					Log.d("Keyboard state", "Ignoring global layout change...");
					return;
				}

				wasOpened = isShown;
				float density = activityRootView.getResources().getDisplayMetrics().density;
				// add spacer of OnKeyboardVisibilityListener.SOFT_KEYBOARD_AUTO_COMPLETE_SPACER to account for auto-complete drop-down that could have height
				heightDiff += density > 1f ? OnKeyboardVisibilityListener.SOFT_KEYBOARD_AUTO_COMPLETE_SPACER : 0;
				// Example: 600 px plus the 50 spacer at density 2 gives (600+50)/2 = 325 dp.
				listener.onVisibilityChanged(isShown, (int) (heightDiff / density));
			}
		});
	}

	public int getEstimatedKeyboardHeight() {
		// Devices whose name contains "generic" use 100 dp, others 150 dp. On Lollipop and later
		// 48 dp is added, giving 148 or 198.
		final int defaultKeyboardDp = Build.DEVICE.contains("generic") ?
				OnKeyboardVisibilityListener.VIRTUAL_SOFT_KEYBOARD_DEFAULT_DP :
				OnKeyboardVisibilityListener.PHYSICAL_SOFT_KEYBOARD_DEFAULT_DP;

		int extraKeysBar = 48;

		return defaultKeyboardDp + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? extraKeysBar : 0);
	}
}
