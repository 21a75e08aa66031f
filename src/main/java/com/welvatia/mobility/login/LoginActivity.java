package com.welvatia.mobility.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;

import java.util.Date;

/**
 * Activity responsible for showing the mobility login screen.
 * <p>
 * This manages a set of login fragments.  The index of the current
 * fragment is stored to manage restoring state and the associated fragment is
 * shown in the layout's fragment container.
 */
public class LoginActivity extends FragmentActivity implements
        CustomerChangeLoginFragment.Listener,
        UsernameLoginFragment.Listener,
        SsoUsernameLoginFragment.Listener,
        AnalyticsOptInFragment.Listener {

    /**
     * Log tag taken from the class name.
     */
    private static final String TAG = LoginActivity.class
            .getSimpleName();

    private static final String CURRENT_VIEW_KEY = "CurrentViewKey";
    private static final String CURRENT_INTENT_KEY = "CurrentIntentKey";

    /**
     * View IDs are indexes into loginFragments and, as strings, the fragment tags. Keep them
     * within 0..3 to match the array size.
     */
    private static final int USERNAME_LOGIN_VIEW = 0;
    private static final int CHANGE_CUSTOMER_ID_VIEW = 1;
    private static final int SSO_USERNAME_LOGIN_VIEW = 2;
    private static final int ANALYTICS_OPT_IN = 3;

    private int currentView;
    private Fragment[] loginFragments;

    /**
     * Creates an instance of this class.
     */
    public LoginActivity() {
        // One slot per view ID. A new view ID needs a larger array, or switchView throws
        // ArrayIndexOutOfBoundsException.
        loginFragments = new Fragment[4];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets back the intent that showAnalyticsFragment set, whose extras
        // the opt-in screen and onAnalyticsBack read.
        if (savedInstanceState != null) {
            setIntent(savedInstanceState.getParcelable(CURRENT_INTENT_KEY));
        }

        // When another activity already roots the task, this finishes at once so that activity
        // shows again. No layout is set and no customer lookup runs in that case.
        if (!isTaskRoot()) {
            Log.i(TAG, "Launcher Activity not root task. Finishing LoginActivity to return to the previous activity.");
            finish();
        } else {
            setContentView(R.layout.login_activity);

            UserAccount userAccount = MainApplication.getInstance().getUserAccount();

            String storedCustomerId = userAccount.getStoredCustomerId();
            final boolean storedCustomerDemoFlag = userAccount.isStoredCustomerDemoFlag();

            getCustomerRecord(userAccount, savedInstanceState, storedCustomerId, storedCustomerDemoFlag);
        }
    }

    private void getCustomerRecord(final UserAccount userAccount, final Bundle savedInstanceState, final String storedCustomerId, final boolean storedCustomerDemoFlag) {
        // The record is fetched only for a stored, non-demo customer whose record is not yet
        // loaded, because chooseView needs it to pick SSO or username login. If the fetch fails,
        // the user goes to customer ID entry and any saved view index is ignored.
        if (storedCustomerId != null && !storedCustomerId.isEmpty() && !storedCustomerDemoFlag &&
                userAccount.getCustomerRecord() == null) {

            userAccount.obtainCustomerRecordForCustomer(storedCustomerId, false, new IRequestHandler() {
                @Override
                public void requestSucceeded() {
                    chooseView(userAccount, savedInstanceState, storedCustomerId, storedCustomerDemoFlag);
                }

                @Override
                public void requestFailed(String message) {
                    Log.e(TAG, "Failed to prefetch the customer record from CPS.");
                    switchView(CHANGE_CUSTOMER_ID_VIEW);
                }
            });
        } else {
            chooseView(userAccount, savedInstanceState, storedCustomerId, storedCustomerDemoFlag);
        }
    }

    private void chooseView(UserAccount userAccount, Bundle savedInstanceState, String storedCustomerId, boolean storedCustomerDemoFlag) {
        boolean isSsoLogin;

        // Without a customer record, this always counts as non-SSO login.
        if(userAccount.getCustomerRecord() != null
                && userAccount.getCustomerRecord().isSso()) {
            isSsoLogin = true;
        } else {
            isSsoLogin = false;
        }

        // -1 means no saved view. A restored index takes priority over the stored-customer choice,
        // so recreating the activity keeps the same screen.
        currentView = savedInstanceState == null ? -1 : savedInstanceState.getInt(CURRENT_VIEW_KEY, -1);

        if (currentView != -1) {
            switchView(currentView);
        } else {
            // Check if SSO is enabled
            if (isSsoLogin && !storedCustomerDemoFlag) {
                switchView(SSO_USERNAME_LOGIN_VIEW);
            } else {
                //Makes the user enter their username/password_fragment only if they have previously
                //entered a customer id.
                if (storedCustomerId != null && !storedCustomerId.isEmpty() && !storedCustomerDemoFlag) {
                    switchView(USERNAME_LOGIN_VIEW);
                } else {
                    switchView(CHANGE_CUSTOMER_ID_VIEW);
                }
            }
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    /**
     * Switches to a new view ID, replacing the fragment shown in the fragment container.
     *
     * @param viewID the desired view ID
     */
    protected void switchView(int viewID) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Login screens replace each other without back stack entries, so Back never steps through
        // earlier login screens.
        transaction.disallowAddToBackStack();

        // A stable tag lets the fragment manager's restored instance be found again after the
        // activity is recreated.
        String viewTag =  String.valueOf(viewID);
        // Find the fragment that may of been previously created
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(viewTag);
        // Reuse the fragment already known to the fragment manager
        if(loginFragments[viewID] == null && existingFragment != null) {
            loginFragments[viewID] = existingFragment;
        }

        // No fragment was ever loaded with this ID
        if(loginFragments[viewID] == null) {
            switch (viewID) {
                case USERNAME_LOGIN_VIEW:
                    loginFragments[viewID] = new UsernameLoginFragment();
                    break;
                case CHANGE_CUSTOMER_ID_VIEW:
                    loginFragments[viewID] = new CustomerChangeLoginFragment();
                    break;
                case SSO_USERNAME_LOGIN_VIEW:
                    loginFragments[viewID] = new SsoUsernameLoginFragment();
                    break;
                case ANALYTICS_OPT_IN:
                    loginFragments[viewID] = new AnalyticsOptInFragment();
                    break;
                default:
                    // This may occur if the currentView is assigned a bad value.
                    Log.w(TAG, "Failed to generate fragment for viewID " + viewID);
                    break;
            }
        }

        transaction.replace(R.id.fragment_container, loginFragments[viewID], viewTag);

        // The customer record fetch may end after the state is saved or the activity is gone: the
        // screen is then chosen anyway, or the switch dropped with the destroyed activity.
        transaction.commitAllowingStateLoss();

        // Saved by onSaveInstanceState and read back by chooseView.
        currentView = viewID;
    }

    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void afterLoginSuccess() {
        UserAccount userAccount = MainApplication.getInstance().getUserAccount();

        // The opt-in screen shows only when analytics is enabled and the user is new or inactive
        // as of now.
        boolean shouldShowAnalyticsFragment =
                MobileToolsApplication.isAnalyticsEnabled() &&
                (userAccount.isFirstTimeUser() || userAccount.isUserInActive(new Date()));

        if (shouldShowAnalyticsFragment) {
            showAnalyticsFragment(false);
        } else {
            finishLoginAndEnterApplication();
        }
    }

    private void showAnalyticsFragment(boolean allowExit) {
        // Doesn't matter what this intenet is as long as it's successfully launchable
        Intent intent = new Intent(this, LoginActivity.class);
        // onAnalyticsBack reads these extras. With allowExit false, Back on the opt-in screen does
        // nothing. The return target is always the username view.
        intent.putExtra("BACK_ENABLED", allowExit);
        intent.putExtra("RETURN_FRAGMENT_ID", USERNAME_LOGIN_VIEW);
        setIntent(intent);
        switchView(ANALYTICS_OPT_IN);
    }

    private void finishLoginAndEnterApplication() {
        UserAccount userAccount = MainApplication.getInstance().getUserAccount();
        // The account flags are updated before the next activity starts. Passing false here clears
        // first-time status, so later logins skip the opt-in unless the user is inactive.
        userAccount.setLoggingIn(false);
        userAccount.setLoggedIn(true);
        userAccount.setUserLastLoggedInDateAndFirstTimeUser(new Date(),false);
        Intent loginCompleteIntent = MainApplication.getInstance().getLoginCompleteIntent();

        startActivityForResult(loginCompleteIntent, 0);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Finishing removes the login screen, so Back from the application does not return to it.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A value of -1 is stored when no view has been chosen yet.
        savedInstanceState.putInt(CURRENT_VIEW_KEY, currentView);
        savedInstanceState.putParcelable(CURRENT_INTENT_KEY, getIntent());
    }

    // This section is the resultant behavior of the listener callbacks.
    @Override
    public void onCustomerChangeSuccess() {

        // If active customer does not use SSO, switch back to the username login View
        UserAccount userAccount = MainApplication.getInstance().getUserAccount();

        // A customer record must be set here; a null record throws.
        boolean isDemoCustomer = userAccount.getCustomerRecord().isDemo();
        boolean isSsoCustomer = userAccount.getCustomerRecord().isSso();

        if (isDemoCustomer) {
            // Demo customers skip credential entry. They get a fixed username and a new shared
            // HTTP client before entering.
            userAccount.setUserName("Demo");

            hideKeyboard();

            HttpClientWrapper.setSharedClient(new HttpClientWrapper());
            finishLoginAndEnterApplication();

        } else if (isSsoCustomer) {
            switchView(SSO_USERNAME_LOGIN_VIEW);

        } else {
            switchView(USERNAME_LOGIN_VIEW);
        }

    }

    @Override
    public void onShowCustomerChange() {
        switchView(CHANGE_CUSTOMER_ID_VIEW);
    }

    @Override
    public void onShowAnalytics() {
        showAnalyticsFragment(true);
    }

    @Override
    public void onLoginSuccessful(String username) {
        UserAccount userAccount = MainApplication.getInstance().getUserAccount();
        userAccount.setUserName(username);

        hideKeyboard();

        // Copies the Java cookie store into the WebView store so web content opened after login
        // shares the session.
        MainApplication.getInstance().getNativeCookieManager().synchronizeWebViewCookies(this);

        afterLoginSuccess();
    }

    @Override
    public void onSsoLoginCancel() {

        // User has cancelled SSO Login, Switch to change customer page.
        switchView(CHANGE_CUSTOMER_ID_VIEW);
    }

    @Override
    public void onSsoLoginSuccess(String userName) {
        UserAccount userAccount = MainApplication.getInstance().getUserAccount();
        userAccount.setUserName(userName);

        // Unlike onLoginSuccessful, this path does not hide the keyboard or copy cookies to the
        // WebView.
        afterLoginSuccess();
    }

    @Override
    public void onSsoLoginFailure() {

        // The SSO login failed, switch to the change customer view
        switchView(CHANGE_CUSTOMER_ID_VIEW);
    }

    @Override
    public void onAnalyticsContinue() {
        finishLoginAndEnterApplication();
    }

    @Override
    public void onAnalyticsBack() {
        // Reads the extras stored by showAnalyticsFragment. When back is disabled, the callback is
        // ignored.
        boolean backEnabled = getIntent().getExtras().getBoolean("BACK_ENABLED");
        if(backEnabled){
            int returnFragmentId = getIntent().getExtras().getInt("RETURN_FRAGMENT_ID");
            switchView(returnFragmentId);
        }
    }

}
