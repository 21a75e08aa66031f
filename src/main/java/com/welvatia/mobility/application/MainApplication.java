package com.welvatia.mobility.application;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.SenchaWebViewFragment;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.login.NativeCookieManager;
import com.welvatia.mobility.login.WebViewCookieManager;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.routing.Router;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.fragments.resource.SettingsFragment;

import java.util.Locale;

/**
 * Application subclass kept as a process-wide singleton in _instance. Static helpers elsewhere
 * reach the context through getInstance and getAppContext.
 */
public class MainApplication extends Application {

    public static final String TAG = MainApplication.class.getName();
    /**
     * volatile so the reference stored by the constructor is visible to other threads that call
     * getInstance without locking.
     */
    private static volatile MainApplication _instance;

    /** The activity currently in use */
    private FragmentActivity _currentActivity = null;
    /** Represents the authenticated user */
    private UserAccount _userAccount = null;
    /**Cookie manager for auth cookies stored in a Application scoped CookieStore*/
    private NativeCookieManager _nativeCookieManager;
    /** Cookie manager for cookie storage shared by all WebView fragments */
    private WebViewCookieManager _webViewCookieManager;

    /**
     * The instance registers itself as the singleton while it is being constructed. It is
     * therefore reachable through getInstance before onCreate runs.
     */
    protected MainApplication() {
        _currentActivity = null;
        _userAccount = new UserAccount();
        _nativeCookieManager = new NativeCookieManager();
        _webViewCookieManager = new WebViewCookieManager();

        //store the static instance
        setInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //logging for fragment management
        FragmentManager.enableDebugLogging(true);

        //routing
        Router router = Router.getInstance();
        // A pattern may map to a fragment more than once. Both the senchawebview and cagewebview
        // patterns open SenchaWebViewFragment.
        router.register(SettingsFragment.class, "://settings");
        router.register(WebViewFragment.class, "^(http|https)://");
        router.register(SenchaWebViewFragment.class, "://senchawebview");
        router.register(SenchaWebViewFragment.class, "://cagewebview");

        //register for activity lifecycle
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallback());
    }

    /**
     * Returns the application object itself, the same object as getInstance, typed as a Context.
     */
    public static Context getAppContext() {
        return getInstance();
    }

    /**
     * Returns the context of the application
     * @return
     */
    public static MainApplication getInstance() {
        // Callers that use the result as a Context depend on the framework having created the
        // application first. An object created here has no base context attached.
        if (_instance == null) {
            setInstance(new MainApplication());
        }
        return _instance;
    }

    public boolean isSecure() {
        boolean isSecure = false;
        // isDeviceSecure exists only from API 23. On older devices this always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
            isSecure = keyguardManager.isDeviceSecure();
        }
        return isSecure;
    }

    /**
     * Sets the context of the current application
     * @param instance
     */
    private static void setInstance(MainApplication instance) {
        _instance = instance;
    }

    /**
     * Gets user preferences for this application.
     * @return an app-specific map of user settings
     */
    public SharedPreferences getPreferences() {
        // This is a named preferences file, separate from the default preferences used for the
        // analytics opt-in. Keys in one file are not visible in the other.
        return getAppContext().getSharedPreferences("MobileToolsPreferences", Context.MODE_PRIVATE);
    }
    /**
     * Gets the object that contains information related to user account
     * @return
     */
    public UserAccount getUserAccount() {
        return _userAccount;
    }
    /**
     * Sets the object that contains information related to user account
     */
    protected void setUserAccount(UserAccount userAccount) {
        _userAccount = userAccount;
    }

    /**
     * Gets the object that manages Native HttpURLConnection cookie storage
     * @return
     */
    public NativeCookieManager getNativeCookieManager() {
        return _nativeCookieManager;
    }
    /**Sets a pre-existing HttpURLConnection cookie manager */
    public void setNativeCookieManager(NativeCookieManager nativeCookieManager) {
        _nativeCookieManager = nativeCookieManager;
    }

    /**
     * Gets the object that manages WebView cookie storage
     * @return
     */
    public WebViewCookieManager getWebViewCookieManager() {
        return _webViewCookieManager;
    }
    /**Sets a pre-existing WebView cookie manager */
    public void setWebViewCookieManager(WebViewCookieManager webViewCookieManager) {
        _webViewCookieManager = webViewCookieManager;
    }

    /**
     * Returns the current main activity for the application
     * @return
     */
    public FragmentActivity getCurrentActivity() {
        return _currentActivity;
    }

    public void setCurrentActivity(FragmentActivity currentActivity) {
        _currentActivity = currentActivity;
    }

    /**
     * Returns the current version number of the application
     * @return
     */
    public static String getApplicationVersionName() {
        String versionName;
        try {
            // String.valueOf turns a null versionName into the text "null", so this branch never
            // yields null.
            versionName = String.valueOf(getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            // The fallback is a localized message, so the method always returns some text.
            versionName = getAppContext().getString(R.string.mf_error_VersionNumberNotAvailable);
        }

        return versionName;
    }

    /**
     * Order: the account logs out, cached HTTP data is cleared, and the locale is reset. Only then
     * is the login screen started and this activity finished.
     */
    public void logout(Activity currentActivity ) {
        _userAccount.logout(currentActivity);
        HttpClientWrapper.getSharedClient().clearCache();

        Log.i(TAG, "Logging out of app. Goodbye!");
        // Puts the configuration back to the device default locale, so the login screen that
        // follows does not keep a locale set during the session.
        Configuration overrideConfiguration = getAppContext().getResources().getConfiguration();
        overrideConfiguration.locale = Locale.getDefault();
        getAppContext().getResources().updateConfiguration(overrideConfiguration, null);

        Intent logoutIntent = getLogoutCompleteIntent();
        currentActivity.startActivity(logoutIntent);
        currentActivity.finish();
    }

    /**
     * Returns the first activity that should be used for the application
     * upon launch, assuming that the user is logged in.
     * Returns the MainActivity by default.
     * @return
     */
    public Intent getLoginCompleteIntent() {
        return new Intent(this.getApplicationContext(), MainActivity.class);
    }

    /**
     * Returns the first activity that should be used for the application
     * upon logout. For security the the entry login activity should be returned.
     * @return
     */
    public Intent getLogoutCompleteIntent() {
        Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        // The FROM_LOGOUT extra marks this login launch as following a logout.
        intent.putExtra("FROM_LOGOUT", true);

        return intent;
    }

    /**
     * Gets the application title.
     * @return the application's base title
     */
    public String getAppTitle() {
        return "MobileToolsTestApp";
    }

    private static class ActivityLifecycleCallback implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle b) {
            // Forced orientations are applied as each activity is created. For any other setting,
            // the activity's own requested orientation is left as it is.
            if (MobileToolsApplication.getOrientation() == MobileToolsApplication.Orientation.FORCED_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (MobileToolsApplication.getOrientation() == MobileToolsApplication.Orientation.FORCED_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        /**
         * The remaining callbacks do nothing. Tracking of the current activity does not happen
         * here.
         */
        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
