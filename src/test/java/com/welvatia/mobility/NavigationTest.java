/*
 * Drives the logged-in main screen under Robolectric to check logout, the back key, unsaved-page
 * prompts, HTTP sign-in from a web tab and soft-keyboard notices. Each test enters the app through
 * the base class's enterApplication. It then clicks views or calls the activity directly and
 * drains the main looper, so that posted dialogs and activity starts exist before the assertions
 * run. Dialogs are found by their message text through MainScreenTest's latestDialogSaying and
 * accepted with confirm. Started activities are read from the activity's shadow.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.MainScreenTest.drawerList;
import static com.welvatia.mobility.MainScreenTest.latestDialogSaying;
import static com.welvatia.mobility.MainScreenTest.mainFragment;
import static com.welvatia.mobility.MainScreenTest.selectTab;
import static com.welvatia.mobility.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.plugin.PageDirtyStatusManager;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Logout, back key, web page sign-in and keyboard notices.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends LoginTestBase {
    /**
     * Tab passed to selectTab. The tests cast this tab's main fragment to WebViewFragment, so it
     * must stay a web tab.
     */
    private static final int HELP_TAB = 3;
    /**
     * Holds "name data" strings in the order they were posted. JUnit makes a new test instance for
     * each test, so the list starts empty every time.
     */
    private final List<String> posted = new ArrayList<String>();
    /**
     * Only the keyboard test registers this observer. It joins the name and the data with a space,
     * so data 300 is recorded as "<name> 300".
     */
    private final INotificationObserver observer = new INotificationObserver() {
        @Override
        public void notificationPosted(String name, Object sender, Object data) {
            posted.add(name + " " + data);
        }
    };

    /**
     * Idles after the click so that whatever the click posts, such as the next dialog or an
     * activity start, has run before the caller looks for it.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutAsksThenClearsTheAccountAndKeepsTheUserName() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        System.gc();
        activity.findViewById(R.id.logoutContainer).performClick();
        // Accepting the exit question is the step that performs the logout.
        confirm(latestDialogSaying(activity.getString(R.string.mf_generic_Are_you_sure_you_want_to_exit_)));

        // Logout hands over to the login screen, and the FROM_LOGOUT flag tells that screen where
        // it came from.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_LOGOUT", false));
        assertFalse(account().isLoggedIn());
        assertNull(account().getCustomerRecord());
        // Logout must also clear the session cookies, the shared web view and the fragment cached
        // for a route.
        assertTrue(MainApplication.getInstance().getNativeCookieManager().getCookieManager().getCookieStore().getCookies().isEmpty());
        assertNull(MobileToolsApplication.getSharedCordovaWebView());
        assertNull(MobileToolsApplication.fragmentForRoute("orders"));
        // A second logout on an account that is already logged out must not fail and must leave it
        // logged out.
        MainApplication.getInstance().logout(activity);
        assertFalse(account().isLoggedIn());

        // Building the login screen from the same intent, as the system would, shows the username
        // screen. Its prefilled name shows that logout keeps the user name.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Both checks are needed, because the fragment can be present before its view is created.
        TestSupport.waitUntil("the username screen", () -> shown(login) != null && shown(login).getView() != null);
        assertEquals("alice", text(shown(login).getView(), R.id.username));
    }

    @Test
    public void demoCustomerIsWarnedBeforeLoggingOut() throws Exception {
        LoginActivity login = startLogin();
        // A demo customer goes from the customer-ID screen straight into the app, with no username
        // step.
        submitCustomerId(login, "demo");
        waitForStartedActivity(login);
        ApplicationActivity activity = startApplication();

        activity.findViewById(R.id.logoutContainer).performClick();
        // Two dialogs come in order: the leaving-demo warning first, then the usual exit question.
        // Both must be confirmed to reach the login screen.
        confirm(latestDialogSaying(activity.getString(R.string.mf_demo_LeavingDemoModeMessage)));
        confirm(latestDialogSaying(activity.getString(R.string.mf_generic_Are_you_sure_you_want_to_exit_)));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenStepsBackInAWebTabThenAsksToExit() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, but the back press closes it with animation. The
        // clock is moved on a second and computeScroll runs the scroller to its end before the
        // open state is checked.
        drawer.openDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        selectTab(activity, HELP_TAB);
        WebView page = ((WebViewFragment) mainFragment(activity)).getWebView();
        // When the page has history, back steps back in the web view once instead of leaving.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        // With no history left, back falls through to the exit question.
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        latestDialogSaying(activity.getString(R.string.mf_generic_Are_you_sure_you_want_to_exit_));
    }

    @Test
    public void dirtyPageAsksBeforeLeavingAndARestrictedOneOnlyTellsWhy() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        PageDirtyStatusManager dirtyStatus = PageDirtyStatusManager.getInstance();
        // A dirty page makes back ask first. Confirming clears the flag, and the same press then
        // goes on to the exit question.
        dirtyStatus.setDirty(true);
        activity.onBackPressed();
        confirm(latestDialogSaying(activity.getString(R.string.page_dirty_status_double_button_dialog_message)));
        assertFalse(dirtyStatus.isDirty());
        latestDialogSaying(activity.getString(R.string.mf_generic_Are_you_sure_you_want_to_exit_));

        dirtyStatus.setDirty(true);
        // When the page is dirty and restricted, a tab switch shows a notice with one button.
        // Afterwards the main fragment is still a SenchaWebViewFragment and the page stays dirty.
        dirtyStatus.setRestricted(true);
        selectTab(activity, HELP_TAB);
        confirm(latestDialogSaying(activity.getString(R.string.page_dirty_status_single_button_dialog_message)));
        assertTrue(mainFragment(activity) instanceof SenchaWebViewFragment);
        assertTrue(dirtyStatus.isDirty());
    }

    @Test
    public void pageAskingForHttpAuthGetsTheCredentialsDialog() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        selectTab(activity, HELP_TAB);
        WebView page = ((WebViewFragment) mainFragment(activity)).getWebView();
        final List<String> answers = new ArrayList<String>();
        // Records each answer in order, so the list shows what each dialog button passed on.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancelled");
            }
        };

        // Calls the web view's own client directly, as the browser would on a challenge for this
        // host and realm.
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, handler, "www.example.com", "help");
        AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The instruction text must name the host that asked for credentials.
        assertEquals(activity.getString(R.string.mf_network_ServerRequiresCredentials, "www.example.com"),
                ((android.widget.TextView) dialog.findViewById(R.id.instruction)).getText().toString());
        ((EditText) dialog.findViewById(R.id.usernameEdit)).setText("helper");
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText("pw");
        // OK must pass the two typed fields to proceed as one user name and password pair.
        confirm(dialog);

        // A second challenge is answered with the negative button, which must call cancel.
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, handler, "www.example.com", "help");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The exact list shows one proceed with the typed pair, then one cancel, and nothing else.
        assertEquals("[helper:pw, cancelled]", answers.toString());
    }

    @Test
    public void keyboardShownAndHiddenArePostedWithItsHeightInDp() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        NotificationCenter.addObserver(observer, MainActivity.OnKeyboardVisibilityListener.SOFT_KEYBOARD_SHOWN);
        NotificationCenter.addObserver(observer, MainActivity.OnKeyboardVisibilityListener.SOFT_KEYBOARD_HIDDEN);
        View root = activity.findViewById(R.id.drawer_layout);
        // Robolectric's visible frame is the display: a keyboard shrinks it below the window.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Full window height in pixels. Each step below shrinks the display below it by a number
        // of dp converted with the density.
        int height = root.getRootView().getHeight();
        float density = activity.getResources().getDisplayMetrics().density;

        // A 100dp shrink posts nothing, as the final count of two proves, so a drop this small
        // does not count as a keyboard.
        display.setHeight(height - (int) (100 * density));
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // A 300dp shrink posts SHOWN with 300. The data is in dp, so at density 2 the 600-pixel
        // drop is reported as 300. Dispatching twice still posts once, so a repeated state is not
        // posted again.
        display.setHeight(height - (int) (300 * density));
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // Back at full height, HIDDEN is posted.
        display.setHeight(height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(2, posted.size());
        assertEquals(MainActivity.OnKeyboardVisibilityListener.SOFT_KEYBOARD_SHOWN + " 300", posted.get(0));
        // Only the prefix is checked, because the test does not pin the data that comes with
        // HIDDEN.
        assertTrue(posted.get(1).startsWith(MainActivity.OnKeyboardVisibilityListener.SOFT_KEYBOARD_HIDDEN));
    }
}
