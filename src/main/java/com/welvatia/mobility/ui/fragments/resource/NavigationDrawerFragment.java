/*
 * Runs the main activity's left-hand navigation drawer. It builds one fragment per role-filtered
 * tab, lists those tabs in the drawer, and uses the Router to swap the chosen tab's fragment into
 * the main container. All setup happens in onActivityCreated, which looks up the views in the
 * hosting MainActivity, so the other handlers rely on it having run. Tab clicks, the settings
 * icon, the logout footer and the back key all pass a page-dirty check first. On a dirty page the
 * action waits behind a dialog and runs only if the user confirms. selectedNavItemIndex keeps the
 * checked row, the action bar title and tabFragments in step, and -1 means no tab is selected.
 */
package com.welvatia.mobility.ui.fragments.resource;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.analytics.AnalyticsProxy;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.DownloadBitmapCommand;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.plugin.PageDirtyStatusManager;
import com.welvatia.mobility.routing.Router;
import com.welvatia.mobility.session.AppConfigManager;
import com.welvatia.mobility.session.TabModel;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.adapters.NavigationDrawerAdapter;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer is opened and closed with Gravity.LEFT rather than START throughout, and this
 * suppression covers that hardcoded direction.
 */
@SuppressLint("RtlHardcoded")
public class NavigationDrawerFragment extends Fragment implements ListView.OnItemClickListener {
	
	/**
	 * The fragment's transaction tag is its full class name, so it holds the same text as TAG.
	 */
	public static final String FRAGMENT_TRANSACTION_TAG = NavigationDrawerFragment.class.getName();
	private static final String TAG = NavigationDrawerFragment.class.getName();	
	
	private ActionBar actionBar;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggleListener;	
	private ListView drawerList;	
	private ViewGroup logoutContainer;
	private ImageView settingsIcon;
	private Fragment settingsFragment;
	
	private ImageView companyLogo;

	private AnalyticsProxy analyticsProxy;
		
	private NavigationDrawerAdapter navigationDrawerAdapter;
	
	/**
	 * Position of the current tab, valid for both the adapter and tabFragments. It is -1 before
	 * the first selection and while the settings screen is shown.
	 */
	private int selectedNavItemIndex = -1;
	
	/**
	 * Runs parallel to the adapter's rows: entry i is the fragment shown for row i, so a list
	 * position indexes it directly.
	 */
	private List<Fragment> tabFragments = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		// retain the fragment instance through orientation changes. 
		analyticsProxy = new AnalyticsProxy();
		setRetainInstance(true);
	}
	
	/**
	 * Handles back in three steps. An open drawer is closed. Otherwise, a web-view tab with
	 * history goes back one page. Otherwise the exit flow starts, behind the dirty-page dialog
	 * when needed. It overrides nothing, so it runs only when the host calls it.
	 */
	public void onBackPressed() {
		
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {			
				
			// Close drawer
			drawerLayout.closeDrawer(Gravity.LEFT);
	        
		} else {
			
			// if on a tab with a WebViewFragment, check if web view can go back in history
			if (selectedNavItemIndex > -1) {
				
				Fragment fragment = tabFragments.get(selectedNavItemIndex);
				
		        // The class must match exactly, so a subclass of WebViewFragment skips history
		        // navigation and goes straight to the exit flow.
		        if (fragment.getClass() == WebViewFragment.class) {
		        
			        WebView webView = ((WebViewFragment) fragment).getWebView();
			        
			        if (webView != null) {
				        
				        if (webView.canGoBack()) {
				        	webView.goBack();
				        	return;
				        }
			        }
		        }
			}
			
			final Runnable doExitProcess = new Runnable() {
				@Override
				public void run () {
					promptExitDialog();
				}
			};
			
	        // A true result means a dialog now holds doExitProcess, so the prompt is shown
	        // directly only when the page is clean.
	        if (!executePageDirtyStatus(doExitProcess))
		        promptExitDialog();
		}
	}
	
	/**
	 * Builds a fresh adapter over tabModels and routes row clicks back to this fragment. It must
	 * be given the same list that initializeTabFragments received, or rows and fragments stop
	 * lining up.
	 */
	private void updateView(List<TabModel> tabModels) {
		
		// update nav bar based off user's assigned roles
		
		// update view stuff
		updateLogo();
		initFooter();
		
		// remove the annoying sliver thing
		drawerList.setDivider(null);

		// force titles to show
		actionBar.setDisplayShowTitleEnabled(true);

        // update adapter
		navigationDrawerAdapter = new NavigationDrawerAdapter(this, tabModels);
		drawerList.setAdapter(navigationDrawerAdapter);
		drawerList.setOnItemClickListener(this);
		
		// select first tab
		if (navigationDrawerAdapter.getCount() > 0 
				&& selectedNavItemIndex == -1)
		{
			// Selection happens only on first display. A retained instance that is rebuilt with a
			// new activity keeps its index instead of jumping back to tab 0.
			_selectNavItem(0);
		}
	}
	
	// when user selects a row in the nav list			
	@Override	
	public void onItemClick(AdapterView<?> parent, View view, final int position, long rowId)
	{	
		// This deferred selection is handed to the dirty-page dialog; position is final so the
		// runnable can capture it.
		final Runnable doTabChange = new Runnable() {
			@Override
			public void run() {
				_selectNavItem(position);
			}
		};
		
		// if no issue, execute _selectNavItem immediately
		if (!executePageDirtyStatus(doTabChange))
		
			_selectNavItem(position);
	}
	
	/**
	 * When a tab/navigation item is selected
	 */
	private void _selectNavItem(int position) {
		
		// if the tab is already selected, just close the drawer
		if (selectedNavItemIndex == position)
		{
			drawerLayout.closeDrawer(Gravity.LEFT);
			return;
		}
		
		// put the tab under selected state
		_updateSelectedNavItemIndex(position);

		// position must be in range for both tabFragments and the adapter, otherwise get throws
		// IndexOutOfBoundsException.
		Fragment fragment = tabFragments.get(position);
		
		TabModel tabModel = navigationDrawerAdapter.getItem(position);
		// The tab's "screen" link is passed to the router together with the fragment that was
		// built from that same link.
		String rel = tabModel.getUrlStringForRel("screen");
		
		Router.getInstance().replaceResourceFragment(getFragmentManager(), R.id.main, fragment, rel);
		
		Activity act = getActivity();
		
		View focusedView = act.getCurrentFocus(); 
		
		// if there currently have a focused input field, force hide keyboard
		if (focusedView != null) {
			
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
					
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Returns true only when the manager exists and reports a dirty page, after showing a dialog.
	 * In the restricted case the callback is dropped; in the unrestricted case it runs only on OK.
	 * A false result tells the caller to perform the action itself, so the action never runs
	 * twice.
	 */
	private boolean executePageDirtyStatus(Runnable callback) {
		
		boolean shouldLimbo = false;
		
		PageDirtyStatusManager manager = PageDirtyStatusManager.getInstance();
		
        if (manager != null && manager.isDirty()) {
        
       		if (manager.isRestricted()) {
       			
       			showRestrictedMessageDialog();
       			
       		} else {
       			
       			showUnrestrictedMessageDialog(callback);
       		}
       		
       		shouldLimbo = true;
        }
        
        return shouldLimbo;
	}
	
	private void showUnrestrictedMessageDialog(final Runnable callback) {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getResources().getString(R.string.page_dirty_status_title));
		builder.setMessage(getResources().getString(R.string.page_dirty_status_double_button_dialog_message));
		builder.setPositiveButton(
				getResources().getString(R.string.page_dirty_status_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The flag is cleared before the callback runs, so the page counts as
						// clean for any later check.
						PageDirtyStatusManager.getInstance().setDirty(false);
						callback.run();
					}
				})
			   .setNegativeButton(
					    getResources().getString(R.string.page_dirty_status_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel only closes the drawer; the page and its dirty flag stay
								// as they were.
								drawerLayout.closeDrawer(Gravity.LEFT);
							}
						});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	/**
	 * A restricted dirty page offers no way forward: the single button closes the drawer and the
	 * dirty flag stays set.
	 */
	private void showRestrictedMessageDialog() {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getResources().getString(R.string.page_dirty_status_title));
		builder.setMessage(getResources().getString(R.string.page_dirty_status_single_button_dialog_message));
		builder.setPositiveButton(
				getResources().getString(R.string.page_dirty_status_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						drawerLayout.closeDrawer(Gravity.LEFT);
					}
				});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	/**
	 * Runs on every updateView call and replaces the earlier listeners. Both the footer and the
	 * settings icon use the same dirty-page gate as tab clicks.
	 */
	private void initFooter() {
		
		logoutContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				final Runnable doExitProcess = new Runnable() {
					@Override
					public void run () {
						promptExitDialog();
					}
				};
				
		        if (!executePageDirtyStatus(doExitProcess))
		        
		        	promptExitDialog();
			}
			
		});
		
		settingsIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				final Runnable doTabChange = new Runnable() {
					@Override
					public void run() {
						navigateToSettingsTab();
					}
				};
		        if (!executePageDirtyStatus(doTabChange))
			        
			        navigateToSettingsTab();
			}
		});
	}

	/**
	 * Asks the router for one fragment per tab, in list order, from each tab's "screen" URL. The
	 * settings fragment is then built the same way from a fixed route.
	 */
	private void initializeTabFragments(List<TabModel> tabs) {
		
        Router router = Router.getInstance();
		// The retained instance runs this again for each new activity: the list starts over, so
		// it keeps the adapter's length and holds no fragments of the old activity.
		tabFragments.clear();
				
		for (TabModel tabModel : tabs) {
			
	    	String uri = tabModel.getUrlStringForRel("screen");
	    	
	    	Uri appListUri = Uri.parse(uri);
	    	
	    	Fragment fragment = router.fragmentForUri(appListUri, getActivity());
	    	
	    	tabFragments.add(fragment);
		}
		
		// hack to create the settings fragment
		Uri uri = Uri.parse("://settings");
		settingsFragment = router.fragmentForUri(uri, getActivity());
	}
	
	// updates after the containing activity is ready
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The cast assumes a MainActivity host; any other host throws ClassCastException here.
		MainActivity activity = ((MainActivity) getActivity());
		
		actionBar = activity.getSupportActionBar();
		
		if (null != actionBar) {
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}	
		
		// These views live in the activity's layout, not in a fragment view, so the lookups work
		// only once the activity's content is set.
		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawerList = (ListView) activity.findViewById(R.id.drawerList);
		logoutContainer = (ViewGroup) activity.findViewById(R.id.logoutContainer);
		settingsIcon = (ImageView) activity.findViewById(R.id.settingsIcon);
		
		companyLogo = (ImageView) activity.findViewById(R.id.companyLogo);
		
		drawerToggleListener = new ActionBarDrawerToggle(
				activity,
		        drawerLayout,
		        R.string.mf_navigation_OpenDrawer,
		        R.string.mf_navigation_CloseDrawer
		);

		// Registering the toggle makes the home icon follow the drawer as it slides.
		drawerLayout.addDrawerListener(drawerToggleListener);
		
		// filter the tab models with the roles
		List<String> roles = MainApplication.getInstance().getUserAccount().getRoles();
		
		// Only tabs permitted by the signed-in user's roles reach both the fragments and the
		// adapter.
		List<TabModel> tabModels = AppConfigManager.getAppConfigModel().getTabsFilteredByRoles(roles);
		
		initializeTabFragments(tabModels);
		updateView(tabModels);
		
		setHasOptionsMenu(true);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        // Matches the home icon to the drawer's current open or closed state after resume.
        drawerToggleListener.syncState();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		drawerToggleListener.onConfigurationChanged(newConfig);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event    	
        if (drawerToggleListener.onOptionsItemSelected(item))
        	return true;
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Matches by reference, so only an instance taken from tabFragments is found; with no match
     * nothing happens. This path skips the dirty-page check.
     */
    public void selectNavItemByFragment(Fragment targetFrag) {
    	
    	for ( int i = 0; i < tabFragments.size(); i ++ ) {
    		
    		Fragment frag = tabFragments.get(i);
    		
    		if (frag == targetFrag) {
    			
    			_selectNavItem(i);
    			
    			break;
    		}
    	}
    }
	
	/**
	 * -1 is used for settings: no row stays checked, and the title comes from the configured
	 * settings tab instead of the adapter.
	 */
	private void _updateSelectedNavItemIndex(int index) {

		selectedNavItemIndex = index;
		
		// Clear all previously checked items
		drawerList.clearChoices();
		
		TabModel tabModel;
		

		if (index != -1) {

			tabModel = navigationDrawerAdapter.getItem(selectedNavItemIndex);
			
			// Check/highlight new item
			drawerList.setItemChecked(index, true);
			
		} else {

			tabModel = AppConfigManager.getAppConfigModel().getSettingsTab();
			
			((NavigationDrawerAdapter) drawerList.getAdapter()).notifyDataSetChanged();
		}		
	
		// Update action bar title
		actionBar.setTitle((tabModel.getTranslatedTitle() != null ? tabModel.getTranslatedTitle() : ""));

		// close navigation drawer
		drawerLayout.closeDrawer(Gravity.LEFT);	
	}
	
	/**
	 * Returns an empty string when the action bar has no title.
	 */
	public String getActionBarTitle() {
		
		return actionBar.getTitle() != null ? actionBar.getTitle().toString() : "";
	}
	
	public void showNavigationDrawer() {
		
		// Does nothing until onActivityCreated has set drawerLayout.
		if (null != drawerLayout)
			drawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * Demo accounts see a leaving-demo warning first and reach the logout confirmation only
	 * through its callback.
	 */
	private void promptExitDialog() {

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
	
	private void navigateToSettingsTab() {
		
		Router router = Router.getInstance();

		router.replaceResourceFragment(getFragmentManager(), R.id.main, settingsFragment, "://settings");
		
		// -1 clears the tab selection, so a later click on any tab goes through. For example, on
		// tab 2 → settings → tab 2, the index is -1, which does not equal 2, so tab 2 is shown
		// again instead of only closing the drawer.
		_updateSelectedNavItemIndex(-1);

		// track settings event
		analyticsProxy.sendEvent("Tab", "Settings has been selected", 1L);
		Log.v(TAG, "GoogleAnalytics: sendEvent 'Tab - Settings has been selected' - 1");
	}
	
	private void showLogoutDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.mf_generic_Confirm);
		builder.setMessage(R.string.mf_generic_Are_you_sure_you_want_to_exit_);
		
		String yesText = getResources().getString(android.R.string.ok);
		
		builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				MainApplication.getInstance().logout(getActivity());
			}

		});

		String cancelBtnLabel = getResources().getString(android.R.string.cancel);
		// A null listener leaves Cancel to just dismiss the dialog.
		builder.setNegativeButton(cancelBtnLabel, null);

		builder.show();
	}
	
	/**
	 * Fetches the configured logo only when a URL is set. On success the image is shown; on
	 * failure the view turns INVISIBLE, so it still takes up its layout space.
	 */
	private void updateLogo() {
		
		String logoUrl = AppConfigManager.getAppConfigModel().getBrandingLogoUrl();
		
		if (null != logoUrl) {
			
			HttpClientWrapper.setSharedClient(new HttpClientWrapper());
			
			DownloadBitmapCommand cmd = new DownloadBitmapCommand(
				logoUrl,
				new DownloadBitmapCommand.OnBitmapDownloadHandler() {

					@Override
					public void onBitmapDownloaded(Bitmap result) {
						
						companyLogo.setImageBitmap(result);
						companyLogo.setVisibility(View.VISIBLE);
					}

					@Override
					public void onBitmapDownloadFailure(String url) {
						
						// don't show company logo
						companyLogo.setVisibility(View.INVISIBLE);
						Log.e(TAG, "companyLogo failed to load from: " + url);
					}
				}
			);
			
			cmd.execute();
		}
	}

	/**
	 * Returns -1 while the settings screen is shown or before any tab has been picked.
	 */
	public int getSelectedNavItemIndex() {
		
		return selectedNavItemIndex;
	}
}
