/*
 * Shared fixture and helpers for the login tests. Each test gets a server from TestSupport before
 * it runs, and that server is stopped afterwards. The helpers build LoginActivity with
 * Robolectric, read the fragment in its container, type into fields and wait for screen changes. A
 * test can therefore reach any login screen with loginScreenFor, then log in and hand over to
 * ApplicationActivity. The SSO helpers act as the browser for the sign-in page: they pass its
 * cookie on through CookieManager and call the WebView client's callbacks themselves. Account
 * state lives on the MainApplication instance, not on the fixture.
 */
package com.welvatia.mobility.login;

import static com.welvatia.mobility.TestSupport.shownFragment;
import static com.welvatia.mobility.TestSupport.text;
import static com.welvatia.mobility.TestSupport.type;
import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvatia.mobility.AppUpdateActivity;
import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.R;
import com.welvatia.mobility.TestSupport;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.StandInServer;

/**
 * Login screens against the stand-in server.
 */
public abstract class LoginTestBase {
    /**
     * Replaced for each test by startServer; tests read its base URL and its request log.
     */
    public StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static LoginActivity startLogin() {
        // setup() takes the activity through creation to a resumed, visible state, so the returned
        // activity already shows its first fragment.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    public static Fragment shown(LoginActivity activity) {
        // Each screen change replaces the fragment in this container, so callers read it again
        // after every step rather than keeping it.
        return shownFragment(activity, R.id.fragment_container);
    }

    public static UserAccount account() {
        // The account belongs to the application, so its state carries across the activities
        // started within one test.
        return MainApplication.getInstance().getUserAccount();
    }

    /** Types the customer ID and submits it. */
    public static void submitCustomerId(LoginActivity activity, String customerId) {
        Fragment fragment = shown(activity);
        type(fragment.getView(), R.id.customerIdField, customerId);
        fragment.getView().findViewById(R.id.submitButton).performClick();
    }

    /** Starts on the customer screen, looks the customer up and waits for the login screen given. */
    public static <T extends Fragment> T loginScreenFor(String customerId, final Class<T> screen) throws Exception {
        final LoginActivity activity = startLogin();
        submitCustomerId(activity, customerId);
        // Polls until the container holds an instance of the requested class, using its simple
        // name as the description of the wait.
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown(activity)));
        return screen.cast(shown(activity));
    }

    public static UsernameLoginFragment usernameScreenFor(String customerId) throws Exception {
        return loginScreenFor(customerId, UsernameLoginFragment.class);
    }

    /** Records an earlier login, so that the analytics opt-in is not shown for this user. */
    public static void markReturningUser(String userName) {
        // The login date and first-time flag are set while the given name is current, and then the
        // earlier name is put back, so only that user counts as returning.
        String current = account().getUserName();
        account().setUserName(userName);
        account().setUserLastLoggedInDateAndFirstTimeUser(new Date(), false);
        account().setUserName(current);
    }

    public static void logIn(UsernameLoginFragment fragment, String userName, String password) {
        type(fragment.getView(), R.id.username, userName);
        type(fragment.getView(), R.id.password, password);
        fragment.getView().findViewById(R.id.login).performClick();
    }

    /** A wrong password shows the message given, then the right one enters the app. */
    public static void wrongThenRightPassword(UsernameLoginFragment fragment, String user, String password, int wrongMessage) throws Exception {
        // Marking the user as returning first means the correct password leads straight to the app
        // rather than to the opt-in screen.
        markReturningUser(user);
        // The literal "wrong" is the bad password, so it must differ from the user's real one.
        logIn(fragment, user, "wrong");
        String expected = fragment.getString(wrongMessage);
        // Waits until the given message appears in the credentials-error view, then retries on the
        // same fragment.
        waitUntil(expected, () -> expected.equals(text(fragment.getView(), R.id.login_incorrect_credentials)));

        logIn(fragment, user, password);
        Intent next = waitForStartedActivity((LoginActivity) fragment.getActivity());
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user, account().getUserName());
    }

    public static Intent waitForStartedActivity(final LoginActivity activity) throws Exception {
        // peek leaves the intent queued for getNextStartedActivity to take; polling is needed
        // because the start follows the network reply.
        waitUntil("the next activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in on the login screens and returns their activity, which has handed on to the app update. */
    public static LoginActivity logInOnTheLoginScreens(String customerId, String user, String password) throws Exception {
        markReturningUser(user);
        UsernameLoginFragment fragment = usernameScreenFor(customerId);
        logIn(fragment, user, password);
        waitForStartedActivity((LoginActivity) fragment.getActivity());
        // The returned activity has already started the app update; this helper does not finish
        // it.
        return (LoginActivity) fragment.getActivity();
    }

    /** Logs in on the login screens, then starts the main screen as the app update hands it on. */
    public static ApplicationActivity enterApplication(String customerId, String user, String password) throws Exception {
        logInOnTheLoginScreens(customerId, user, password);
        return startApplication();
    }

    public static ApplicationActivity startApplication() {
        Intent intent = new Intent(MainApplication.getInstance(), ApplicationActivity.class);
        // With this extra set, ApplicationActivity starts as if the app update had already handed
        // over the app code.
        intent.putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, true);
        return Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get();
    }

    public static WebView webView(SsoUsernameLoginFragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.ssoWebView);
    }

    /** Signs in at the SSO page as a browser would: keeps its cookie and follows it to the endpoint. */
    public static String signInAndReachTheEndpoint(SsoUsernameLoginFragment fragment, String user, String password) throws Exception {
        WebView webView = webView(fragment);
        // The SSO screen must have loaded the record's SSO URL, and the test then posts the
        // sign-in form to that URL itself.
        assertEquals(account().getCustomerRecord().getSsoUrl(), shadowOf(webView).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // The default CookieHandler is cleared during the post so that the sign-in cookie reaches
        // the app only through the WebView's CookieManager; finally restores it even when the post
        // fails.
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            // Redirects are not followed, so the 303's Location and Set-Cookie headers can be
            // read; the body sends the user and password form-encoded without escaping.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(303, connection.getResponseCode());
        } finally {
            CookieHandler.setDefault(appCookies);
        }
        String endpoint = connection.getHeaderField("Location");
        // Only the first cookie in the header is kept, and it is set on the endpoint with path /.
        HttpCookie cookie = HttpCookie.parse(connection.getHeaderField("Set-Cookie")).get(0);
        CookieManager.getInstance().setCookie(endpoint, cookie.getName() + "=" + cookie.getValue() + "; path=/");

        // The client's page-start and page-finish callbacks are called for the endpoint as a
        // loaded page would call them; the returned name=value lets tests look the cookie up in
        // the native store.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, endpoint, null);
        client.onPageFinished(webView, endpoint);
        return cookie.getName() + "=" + cookie.getValue();
    }

    public static void setNameFromThePage(SsoUsernameLoginFragment fragment, String userName) throws Exception {
        // Calls setName by reflection on the object registered as JSInterface, as the page's
        // script would; setAccessible allows the call when its class is not public.
        Object jsInterface = shadowOf(webView(fragment)).getJavascriptInterface("JSInterface");
        Method setName = jsInterface.getClass().getMethod("setName", String.class);
        setName.setAccessible(true);
        setName.invoke(jsInterface, userName);
    }

    public static boolean nativeCookieStoreHas(String endpoint, String cookie) throws Exception {
        // Compares name=value for each cookie that the app's native cookie store holds for the
        // endpoint URI against the given string.
        for (HttpCookie stored : MainApplication.getInstance().getNativeCookieManager().getCookieManager().getCookieStore().get(new URI(endpoint))) {
            if ((stored.getName() + "=" + stored.getValue()).equals(cookie)) {
                return true;
            }
        }
        return false;
    }
}
