/*
 * Drives the analytics opt-in screen in LoginActivity under Robolectric. The screen is reached
 * either after a first-time user logs in or from the link on the username screen. Each test uses
 * the LoginTestBase helpers to look up the customer and reach the username screen. It then checks
 * which fragment sits in the fragment container as buttons are clicked or the activity is
 * recreated. Under the large qualifier the tests find the continue button in a dialog through
 * ShadowDialog; in the default configuration they find it in the fragment's own view.
 */
package com.welvatia.mobility.login;

import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welvatia.mobility.AppUpdateActivity;
import com.welvatia.mobility.R;
import com.welvatia.mobility.analytics.AnalyticsProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Analytics opt-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest extends LoginTestBase {

    @Test
    public void firstTimeUserChoosesAfterLoginThenContinuesIntoTheApp() throws Exception {
        UsernameLoginFragment fragment = usernameScreenFor("acme");
        final LoginActivity activity = (LoginActivity) fragment.getActivity();
        logIn(fragment, "alice", "secret1");
        // The user was never marked as returning, so the login leads to the opt-in screen rather
        // than into the app; waitUntil polls because the screen changes only after the login
        // request completes.
        waitUntil("the opt-in screen", () -> shown(activity) instanceof AnalyticsOptInFragment);
        // Opt-in starts off, so one click on the switch turns it on.
        assertFalse(AnalyticsProxy.isOptIn());

        shown(activity).getView().findViewById(R.id.analytics_selection_switch).performClick();
        assertTrue(AnalyticsProxy.isOptIn());
        // Continue finishes the first-time flow: the next activity is the app update, and the
        // account stops being a first-time user.
        shown(activity).getView().findViewById(R.id.analytics_continue_button).performClick();

        Intent next = waitForStartedActivity(activity);
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(account().isFirstTimeUser());
    }

    @Test
    @Config(qualifiers = "large")
    public void loginScreenLinkOpensTheOptInAndOkGoesBack() throws Exception {
        UsernameLoginFragment fragment = usernameScreenFor("acme");
        final LoginActivity activity = (LoginActivity) fragment.getActivity();

        fragment.getView().findViewById(R.id.login_analytics_link).performClick();
        assertTrue(shown(activity) instanceof AnalyticsOptInFragment);
        // With the large qualifier the opt-in controls live in the latest dialog, and when opened
        // from the link its button carries the OK string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mf_analytics_screen_ok_button),
                ((android.widget.Button) dialog.findViewById(R.id.analytics_continue_button)).getText().toString());
        dialog.findViewById(R.id.analytics_continue_button).performClick();

        // OK returns to the username screen instead of entering the app.
        assertTrue(shown(activity) instanceof UsernameLoginFragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void optInDialogIgnoresTheBackKeyAndGoesWithItsActivity() throws Exception {
        // The lookup only leaves a customer record on the account; a fresh activity is then built
        // so that it can be recreated through its controller.
        usernameScreenFor("acme");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        shown(controller.get()).getView().findViewById(R.id.login_analytics_link).performClick();
        assertTrue(shown(controller.get()) instanceof AnalyticsOptInFragment);
        Dialog dialog = shownOptInDialog();
        // The back key is ignored, so the dialog stays showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Recreation dismisses the old dialog, and shownOptInDialog then finds the new one shown
        // by the recreated activity.
        controller.recreate();
        assertFalse(dialog.isShowing());
        shownOptInDialog().findViewById(R.id.analytics_continue_button).performClick();
        assertTrue(shown(controller.get()) instanceof UsernameLoginFragment);
    }

    /**
     * Returns the first shown dialog that is still showing and holds the continue button, which
     * skips dialogs dismissed by a recreation; it fails the test when no dialog qualifies.
     */
    private static Dialog shownOptInDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.analytics_continue_button) != null) {
                return dialog;
            }
        }
        throw new AssertionError("No opt-in dialog is shown");
    }

    @Test
    public void optInOpenedFromTheLoginScreenStillGoesBackAfterTheActivityIsRecreated() throws Exception {
        usernameScreenFor("acme");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        shown(controller.get()).getView().findViewById(R.id.login_analytics_link).performClick();
        assertTrue(shown(controller.get()) instanceof AnalyticsOptInFragment);

        // After recreation in the default configuration the continue button is gone. The test
        // therefore taps the title with a synthetic ACTION_UP at (1, 1) in the title's own
        // coordinates and expects to land back on the username screen.
        controller.recreate();
        View optIn = shown(controller.get()).getView();
        assertEquals(View.GONE, optIn.findViewById(R.id.analytics_continue_button).getVisibility());
        long now = SystemClock.uptimeMillis();
        optIn.findViewById(R.id.analytics_title).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(shown(controller.get()) instanceof UsernameLoginFragment);
    }
}
