/*
 * Checks what the main screen does when a session-timeout notification is pushed. Username
 * customers get a password prompt, and SSO customers get an embedded sign-in screen. Tests push
 * MOBILITY_REAUTH_PROMPT_NOTIFICATION through NotificationCenter, find the prompt by its fragment
 * tag after idling the main looper, and answer it. They then wait for either the success
 * notification or the intent that starts the login screen.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.TestSupport.waitUntil;
import static com.welvatia.mobility.login.LoginTestBase.enterApplication;
import static com.welvatia.mobility.login.LoginTestBase.signInAndReachTheEndpoint;
import static com.welvatia.mobility.login.LoginTestBase.setNameFromThePage;
import static com.welvatia.mobility.login.LoginTestBase.loginScreenFor;
import static com.welvatia.mobility.login.LoginTestBase.startApplication;
import static com.welvatia.mobility.login.LoginTestBase.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.login.SsoUsernameLoginFragment;
import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Re-login when the page reports that the session has timed out.
 */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest extends LoginTestBase {
    /**
     * Notification names in the order they were posted. The tests check only that the success name
     * is present or absent.
     */
    private final List<String> posted = new ArrayList<String>();
    private final INotificationObserver observer = new INotificationObserver() {
        @Override
        public void notificationPosted(String name, Object sender, Object data) {
            posted.add(name);
        }
    };

    /**
     * Idles first so that the fragment added in response to the notification is in place. Returns
     * null when no fragment has the tag, otherwise that fragment's dialog.
     */
    private static AlertDialog promptFor(ApplicationActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SessionTimeoutDialogFragment");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Types the password, clicks the given button, then idles so the work the click posts has run.
     */
    private static void answer(AlertDialog prompt, String password, int button) {
        ((EditText) prompt.findViewById(R.id.passwordEdit)).setText(password);
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordPromptContinuesTheSessionOrAsksAgain() throws Exception {
        final ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        NotificationCenter.addObserver(observer, ApplicationActivity.MOBILITY_REAUTH_SUCCESS_NOTIFICATION);

        NotificationCenter.pushNotification(ApplicationActivity.MOBILITY_REAUTH_PROMPT_NOTIFICATION, null);
        final AlertDialog prompt = promptFor(activity);
        EditText userName = (EditText) prompt.findViewById(R.id.usernameEdit);
        // The prompt prefills the current user's name and disables that field, so only the
        // password can be entered.
        assertEquals("alice", userName.getText().toString());
        assertFalse(userName.isEnabled());

        // The wait checks that the latest dialog is no longer the prompt before it reads the
        // message, because the prompt itself was the latest dialog until now.
        answer(prompt, "wrong", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != prompt
                && activity.getString(R.string.mf_login_UsernamePasswordIncorrect).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // A failed attempt leaves no stored password.
        assertNull(account().getPassword());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the error opens a new prompt, a different dialog from the first, and it is
        // showing.
        AlertDialog again = promptFor(activity);
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());

        answer(again, "secret1", DialogInterface.BUTTON_POSITIVE);
        // The right password posts the success notification, keeps the account logged in and
        // closes the prompt.
        waitUntil("the session to continue", () -> posted.contains(ApplicationActivity.MOBILITY_REAUTH_SUCCESS_NOTIFICATION));
        assertTrue(account().isLoggedIn());
        assertFalse(again.isShowing());
    }

    @Test
    public void exitLogsOutToTheLoginScreen() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        NotificationCenter.pushNotification(ApplicationActivity.MOBILITY_REAUTH_PROMPT_NOTIFICATION, null);

        // Exit with an empty password logs out. The activity starts the login screen with
        // FROM_LOGOUT, finishes itself, and the account loses its session and customer record.
        answer(promptFor(activity), "", DialogInterface.BUTTON_NEGATIVE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_LOGOUT", false));
        assertTrue(activity.isFinishing());
        assertFalse(account().isLoggedIn());
        assertNull(account().getCustomerRecord());
    }

    @Test
    public void ssoCustomerSignsInAgainOverTheDrawerAndAnotherUserIsRefused() throws Exception {
        SsoUsernameLoginFragment login = loginScreenFor("ssorefs", SsoUsernameLoginFragment.class);
        // The user is marked as returning before the SSO sign-in. The name the page reports
        // decides who signed in.
        markReturningUser("alice");
        signInAndReachTheEndpoint(login, "alice", "secret1");
        setNameFromThePage(login, "alice");
        waitForStartedActivity((LoginActivity) login.getActivity());
        final ApplicationActivity activity = startApplication();
        NotificationCenter.addObserver(observer, ApplicationActivity.MOBILITY_REAUTH_SUCCESS_NOTIFICATION);

        NotificationCenter.pushNotification(ApplicationActivity.MOBILITY_REAUTH_PROMPT_NOTIFICATION, null);
        shadowOf(Looper.getMainLooper()).idle();
        // For SSO the prompt is this fragment, tagged with its simple class name. The view parent
        // check shows it is placed directly in the drawer layout.
        SsoUsernameLoginFragment relogin = (SsoUsernameLoginFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SsoUsernameLoginFragment.class.getSimpleName());
        assertEquals(R.id.drawer_layout, ((android.view.View) relogin.getView().getParent()).getId());
        // Signing in as another user must bring up the wrong-user dialog and must not post
        // success.
        signInAndReachTheEndpoint(relogin, "bob", "secret2");
        setNameFromThePage(relogin, "bob");
        // Checks that a message view exists before reading its text, since the latest dialog may
        // not have one.
        waitUntil("the wrong-user dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && activity.getString(R.string.mf_sso_ReAuthFailure_WrongUser).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertFalse(posted.contains(ApplicationActivity.MOBILITY_REAUTH_SUCCESS_NOTIFICATION));

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting brings the SSO fragment back, which is looked up again by tag. Signing in as
        // the original user then continues the session.
        SsoUsernameLoginFragment again = (SsoUsernameLoginFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SsoUsernameLoginFragment.class.getSimpleName());
        signInAndReachTheEndpoint(again, "alice", "secret1");
        setNameFromThePage(again, "alice");
        waitUntil("the session to continue", () -> posted.contains(ApplicationActivity.MOBILITY_REAUTH_SUCCESS_NOTIFICATION));
    }
}
