package com.welvatia.mobility.login;

import static com.welvatia.mobility.TestSupport.shownFragment;
import static com.welvatia.mobility.TestSupport.type;
import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welvatia.mobility.R;
import com.welvatia.mobility.TestSupport;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.StandInServer;

/**
 * Login screens against the stand-in server.
 */
public abstract class LoginTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    protected static Fragment shown(LoginActivity activity) {
        return shownFragment(activity, R.id.fragment_container);
    }

    protected static UserAccount account() {
        return MainApplication.getInstance().getUserAccount();
    }

    /** Types the customer ID and submits it. */
    protected static void submitCustomerId(LoginActivity activity, String customerId) {
        Fragment fragment = shown(activity);
        type(fragment.getView(), R.id.customerIdField, customerId);
        fragment.getView().findViewById(R.id.submitButton).performClick();
    }

    /** Starts on the customer screen, looks the customer up and waits for the username screen. */
    protected static UsernameLoginFragment usernameScreenFor(String customerId) throws Exception {
        final LoginActivity activity = startLogin();
        submitCustomerId(activity, customerId);
        waitUntil("the username screen", () -> shown(activity) instanceof UsernameLoginFragment);
        return (UsernameLoginFragment) shown(activity);
    }

    /** Records an earlier login, so that the analytics opt-in is not shown for this user. */
    protected static void markReturningUser(String userName) {
        String current = account().getUserName();
        account().setUserName(userName);
        account().setUserLastLoggedInDateAndFirstTimeUser(new Date(), false);
        account().setUserName(current);
    }

    protected static void logIn(UsernameLoginFragment fragment, String userName, String password) {
        type(fragment.getView(), R.id.username, userName);
        type(fragment.getView(), R.id.password, password);
        fragment.getView().findViewById(R.id.login).performClick();
    }

    protected static Intent waitForStartedActivity(final LoginActivity activity) throws Exception {
        waitUntil("the next activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
