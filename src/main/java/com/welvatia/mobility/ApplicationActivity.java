/*
 * Hosts the shared Cordova WebView that renders the customer application's HTML UI, and serves as
 * the CordovaInterface its plugins call for activity results, permissions and a thread pool.
 * onCreate raises a reference-counted loading mask and passes this Activity to the shared
 * CordovaWebViewController. The "onPageFinished" message lowers the mask again. Lifecycle
 * callbacks forward pause and resume to the shared WebView, and the reauth observer is registered
 * only between onStart and onStop. A reauth prompt opens an SSO or password dialog, and its
 * listener callbacks either restore the logged-in state or log the user out.
 */
package com.welvatia.mobility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IReauth;
import com.welvatia.mobility.login.Reauth;
import com.welvatia.mobility.login.SsoReauth;
import com.welvatia.mobility.login.SsoUsernameLoginFragment;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.fragments.SessionTimeoutDialogFragment;
import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;
import com.welvatia.mobility.ui.views.LoadingMask;
import com.welvatia.mobility.util.ViewUtils;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackMap;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

/**
 * An Activity that shows the main HTML-based UI in a WebView. This is the main UI loaded entry point for a customer
 * application.
 */
public class ApplicationActivity extends MainActivity implements CordovaInterface, INotificationObserver,
        SsoUsernameLoginFragment.Listener, SessionTimeoutDialogFragment.Listener, ActivityCompat.OnRequestPermissionsResultCallback {
    //-------------------------------------------------------------------------
    //
    // Enums
    //
    //-------------------------------------------------------------------------

    //-------------------------------------
    // Private
    //-------------------------------------
    
    private enum ActivityState
    {
        /**
         * The Activity starts in STARTING, and its first onResume moves it to RUNNING without
         * forwarding a resume to the WebView.
         */
        STARTING,
        RUNNING
    }

    //-------------------------------------------------------------------------
    //
    // Methods
    //
    //-------------------------------------------------------------------------
    
    //-------------------------------------
    // Protected
    //-------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This raises loadingMaskShowCount to 1. The matching hide comes from
        // onMessage("onPageFinished"), so the mask stays up until the page has loaded.
        showLoadingMask();
        CordovaWebViewController cordovaWebViewController = MobileToolsApplication.getCordovaWebViewController();
        // The controller gets this Activity before any page load. Loading itself happens in
        // loadWebViewIfNecessary, and only when the Intent allows it.
        cordovaWebViewController.initializeWebView(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The observer is removed in onStop, so reauth prompts posted while the Activity is
        // stopped are not delivered here.
        NotificationCenter.addObserver(this, MOBILITY_REAUTH_PROMPT_NOTIFICATION);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The WebView is shared at application level and may be null, for example after onDestroy
        // has cleared it, so every lifecycle forward checks for null.
        CordovaWebView sharedCordovaWebView = MobileToolsApplication.getSharedCordovaWebView();

        if(sharedCordovaWebView != null)
        {
            sharedCordovaWebView.handlePause(true);
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        //  Just openly ignore resume events until we're officially in the running state.
        if(activityState == ActivityState.STARTING)
        {
            activityState = ActivityState.RUNNING;
        }
        else
        {
            // This runs only for resumes after the first, such as a return from another Activity.
            // It keeps the first onResume from sending a resume to a WebView that was never
            // paused.
            CordovaWebView sharedCordovaWebView = MobileToolsApplication.getSharedCordovaWebView();

            if (sharedCordovaWebView != null) {
                sharedCordovaWebView.handleResume(true);
            }
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();

        // This undoes the registration made in onStart, so the NotificationCenter stops calling
        // this Activity once it is no longer visible.
        NotificationCenter.removeObserver(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // This releases the application-wide WebView reference when this Activity is destroyed.
        // Later lifecycle forwards then find null and skip.
        MobileToolsApplication.clearWebView();
    }
    
    //-------------------------------------
    // Public
    //-------------------------------------
    
    /**
     * Shows the loading mask while this Activity is loading contents into the WebView. Use showLoadingMask() to show
     * the loading mask, and use hideLoadingMask() to hide it. Calling hideLoadingMask() when the loading mask is already
     * hidden doesn't do anything. Show and hide must correspond to each other, or else strange behavior might result.
     */
    public void showLoadingMask()
    {
        // Every show raises the count, but only the first creates a mask. Two shows followed by
        // one hide leave the mask visible.
        loadingMaskShowCount++;
        
        if(loadingMask == null)
        {
            loadingMask = new LoadingMask(this);
            loadingMask.showLoadingMask();
        }
    }
    
    public void hideLoadingMask()
    {
        // The count can go negative if hides outnumber shows. The check below clamps it back to 0.
        loadingMaskShowCount--;
        
        if(loadingMaskShowCount <= 0)
        {
            // This resets to 0, so extra hide calls don't require extra shows before the next mask
            // appears.
            loadingMaskShowCount = 0;

            if(loadingMask != null)
            {
                loadingMask.hideLoadingMask();
                // Dropping the reference lets the next showLoadingMask create and show a fresh
                // mask.
                loadingMask = null;
            }
        }
    }

    /**
     * Loads the WebView if the current Intent says it should be loaded for this Activity. This doesn't do anything if
     * the WebView has already been loaded by this Activity.
     */
    public void loadWebViewIfNecessary()
    {
        // If the extra is missing it defaults to false, so an Intent without it never loads the
        // WebView.
        boolean hasAppCode = getIntent().getBooleanExtra(HAS_APP_CODE_EXTRA_NAME, false);

        if(hasAppCode && !hasLoadedWebView)
        {
            // The flag is set before the load so that repeated calls on this Activity don't load
            // the page a second time.
            hasLoadedWebView = true;

            MobileToolsApplication.loadWebView(this);
        }
    }
    
    //-------------------------------------
    // CordovaInterface Implementation
    //-------------------------------------
    
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
    {
        // Only one plugin callback is kept. A second startActivityForResult replaces the first,
        // and its result goes to the newer plugin.
        activityResultCallback = command;
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin callback)
    {
        activityResultCallback = callback;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // The plugin callback stays set after it is used. Any later activity result still reaches
        // the same plugin until it is replaced.
        if(activityResultCallback != null)
        {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }
    
    @Override
    public Object onMessage(String id, Object data)
    {
        if("onPageFinished".equals(id))
        {
            // Once the page has finished loading, Cordova is injected and the mask raised in
            // onCreate is released. This is the counterpart to its showLoadingMask call.
            MobileToolsApplication.injectCordova();
            hideLoadingMask();
        }
        else if("onReceivedError".equals(id))
        {
            Log.e("ApplicationActivity", data.toString());
        }
        else if("exit".equals(id))
        {
            Log.d("ApplicationActivity", "Told to exit.");
            // The "exit" message closes this Activity. onDestroy then clears the shared WebView.
            getActivity().finish();
        }

        // Every message id gets null back, whether it was handled or not.
        return null;
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public ExecutorService getThreadPool()
    {
        return threadPool;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission)
    {
        String [] permissions = {permission};

        requestPermissions(plugin, requestCode, permissions);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions)
    {
        // Runtime permissions exist only from API 23 (M). Below that, nothing is requested and no
        // plugin callback is made, because the manifest already grants them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Log.v(TAG, "Requesting permissions: " + Arrays.toString(permissions));

            //  Map the plugin's request code to one that identifies the plugin's callback.
            int mappedRequestCode = permissionResultCallbacks.registerCallback(plugin, requestCode);
            // The code passed to Android is the mapped one. onRequestPermissionsResult maps it
            // back to the plugin and its original request code.
            ActivityCompat.requestPermissions(this, permissions, mappedRequestCode);
        } else {
            Log.v(TAG, "Permissions pre-approved because SDK < 23.");
        }
    }

    @Override
    public boolean hasPermission(String permission)
    {
        boolean result = true; //  true because a pre-MarshMallow API will return a value backed by the AndroidManifest.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission is only called on API 23 and above, the level that guards it
            // here.
            int permissionResult = getActivity().checkSelfPermission(permission);
            result = (permissionResult == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The entry is removed on lookup, so each mapped request code is delivered to its plugin
        // at most once. Results with unknown codes are ignored.
        Pair<CordovaPlugin, Integer> callback = permissionResultCallbacks.getAndRemoveCallback(requestCode);
        if(callback != null)
        {
            try{
                // Pair.second holds the plugin's own request code, not the mapped one that Android
                // returned.
                callback.first.onRequestPermissionResult(callback.second, permissions, grantResults);
            } catch(JSONException error) {
                Log.w(TAG, "Failed to handle the request permission results.", error);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home: {
                // The Up/home action is broadcast as a notification, with this Activity as sender.
                // The super call below still runs for every item.
                NotificationCenter.pushNotification(HOME_BUTTON_PRESS_NOTIFICATION, this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------
    // INotificationObserver Implementation
    //-------------------------------------

    @Override
    public void notificationPosted(String name, Object observer, Object data)
    {
        if(name.equals(MOBILITY_REAUTH_PROMPT_NOTIFICATION)) {
            // A prompt arrives only while no reauth dialog is active. Further prompts are ignored
            // until postReauthSuccess or postReauthCancel sets reauth back to null.
            if(reauth == null) {
                boolean customerUsesSso = MainApplication.getInstance().getUserAccount().getCustomerRecord().isSso();
                // SSO customers get the SSO dialog, and all others get the password dialog. Both
                // report back through the listener methods below.
                reauth = (customerUsesSso ? new SsoReauth() : new Reauth());
                reauth.showDialog(getSupportFragmentManager());
                // The drawer stays locked while the reauth dialog is up. postReauthSuccess unlocks
                // it, and postReauthCancel logs out instead.
                setDrawerLocked(true);
            }
        }
    }

    //-------------------------------------
    // SsoUsernameLoginFragment.Listener Implementation
    //-------------------------------------

    @Override
    public void onSsoLoginCancel()
    {
        postReauthCancel();
    }

    @Override
    public void onSsoLoginSuccess(final String userName) {
        // The SSO dialog is closed before the user check, so a mismatch shows the alert without
        // the dialog behind it.
        reauth.closeDialog();
        UserAccount userAccount = MainApplication.getInstance().getUserAccount();
        // The comparison ignores case: a stored "JDoe" matches "jdoe". A null stored user name
        // never matches, so that case goes to the mismatch alert.
        boolean isLoggingInWithSameUser = (userAccount.getUserName() != null && userAccount.getUserName().equalsIgnoreCase(userName));
        if( isLoggingInWithSameUser ) {
            postReauthSuccess(userName);
        } else {
            Log.d(SsoUsernameLoginFragment.class.toString(),"The reauth user doesn't match with loggedIn user.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.mf_sso_ReAuthFailure_LoginError);
            builder.setMessage(R.string.mf_sso_ReAuthFailure_WrongUser)
                    .setPositiveButton(R.string.mf_sso_ReAuthFailure_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //  Show the reauth dialog again.
                            reauth = new SsoReauth();
                            // The retry always uses the SSO dialog, because this path is only
                            // reached from an SSO login.
                            reauth.showDialog(getSupportFragmentManager());
                        }
                    })
                    .setNegativeButton(R.string.mf_sso_ReAuthFailure_Exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Choosing exit is handled like cancelling the SSO login: the dialog
                            // is closed and the user is logged out.
                            onSsoLoginCancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onSsoLoginFailure()
    {
        postReauthCancel();
    }

    @Override
    public void onReauthCancel()
    {
        postReauthCancel();
    }

    @Override
    public void onReauthSuccess(String username)
    {
        postReauthSuccess(username);
    }

    @Override
    public void onReauthFailure(String userReadableErrorMessage)
    {
        // A null message is replaced with the generic authentication failure text, so the error
        // dialog always has something to show.
        if (userReadableErrorMessage == null) {
            userReadableErrorMessage = getString(R.string.mf_login_GenericAuthenticationFailed);
        }

        //  Clear any entered passwords, this sanitizes the UserAccount
        UserAccount currentUser = MainApplication.getInstance().getUserAccount();
        currentUser.setPassword(null);

        // The Runnable runs from the error dialog and reopens a password reauth dialog, so the
        // user stays in reauth until success or cancel.
        ViewUtils.createErrorDialog(userReadableErrorMessage, this, new Runnable() {
            @Override
            public void run() {
                //Try reauth
                reauth = new Reauth();
                reauth.showDialog(getSupportFragmentManager());
            }
        });
    }

    //-------------------------------------
    // Private
    //-------------------------------------

    private void postReauthSuccess(String username)
    {
        UserAccount currentUser = MainApplication.getInstance().getUserAccount();
        // The user name is stored again because an SSO reauth may return it in different case from
        // the stored one.
        currentUser.setUserName(username);
        currentUser.setLoggedIn(true);

        //  Update any cookies we need to.
        MainApplication.getInstance().getNativeCookieManager().synchronizeWebViewCookies(this);

        //  We're done with this dialog now.
        reauth = null;

        // Unlocking the drawer and posting the success notification happen only after the cookies
        // are synchronized, so listeners see the refreshed session.
        setDrawerLocked(false);
        NotificationCenter.pushNotification(MOBILITY_REAUTH_SUCCESS_NOTIFICATION, this);
    }

    private void postReauthCancel()
    {
        // This assumes a reauth dialog is open. Each caller in this class is reached only from an
        // active reauth flow.
        reauth.closeDialog();
        reauth = null;

        //  Put us back at the login screen.
        MainApplication.getInstance().logout(this);
    }

    //-------------------------------------------------------------------------
    //
    // Fields
    //
    //-------------------------------------------------------------------------

    //-------------------------------------
    // Protected
    //-------------------------------------

    //-------------------------------------
    // Private
    //-------------------------------------

    //  UI
    private LoadingMask loadingMask;
    /**
     * The number of showLoadingMask calls not yet matched by hideLoadingMask. It never goes below
     * 0 after a hide.
     */
    private int loadingMaskShowCount;

    //  Misc
    private boolean hasLoadedWebView;

    /**
     * The plugin that receives the next onActivityResult. It is set by startActivityForResult or
     * setActivityResultCallback.
     */
    private CordovaPlugin activityResultCallback;
    /**
     * This only takes the values STARTING and RUNNING, and moves to RUNNING on the first onResume.
     */
    private ActivityState activityState = ActivityState.STARTING;
    /**
     * Maps request codes passed to Android back to the plugin and its original code, between
     * requestPermissions and onRequestPermissionsResult.
     */
    private CallbackMap permissionResultCallbacks = new CallbackMap();
    /**
     * This pool is handed to Cordova plugins through getThreadPool. It grows on demand and reuses
     * idle threads.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    //  Notifications
    private static final String TAG = ApplicationActivity.class.getSimpleName();
    /**
     * When posted, this notification opens the reauth dialog in notificationPosted. The success
     * notification is posted after a reauth succeeds.
     */
    public static final String MOBILITY_REAUTH_PROMPT_NOTIFICATION = "REAUTH_PROMPT_NOTIFICATION";
    public static final String MOBILITY_REAUTH_SUCCESS_NOTIFICATION = "REAUTH_SUCCESS_NOTIFICATION";
    public static final String HOME_BUTTON_PRESS_NOTIFICATION = "HOME_BUTTON_PRESS_NOTIFICATION";


    //-------------------------------------------------------------------------
    //
    // Constants
    //
    //-------------------------------------------------------------------------
    
    //-------------------------------------
    // Public
    //-------------------------------------
    
    public static final String HAS_APP_CODE_EXTRA_NAME = "com.welvatia.mobility.ApplicationActivity.HasAppCode";
    
    //-------------------------------------
    // Protected
    //-------------------------------------
    
    //-------------------------------------
    // Private
    //-------------------------------------

    //-------------------------------------
    // Static
    //-------------------------------------

    //-------------------------------------------------------------------------
    //
    // Variables
    //
    //-------------------------------------------------------------------------

    //-------------------------------------
    // Protected
    //-------------------------------------

    //-------------------------------------
    // Private
    //-------------------------------------

    private IReauth reauth;
}
