/*
 * Drives the username login screen inside Robolectric against the test server and checks what each
 * outcome leaves behind: the activity started next, the logged-in account, the Refs account data,
 * the stored preferences, the WebView cookies and the messages on screen. The tests rely on
 * helpers inherited from LoginTestBase to open the screen for a customer, submit credentials and
 * collect the intent the login activity starts next. The two expired-password tests share
 * resetPageAfterAnExpiredLogin, which must run before they type on the reset page. Preferences,
 * the shared HTTP client and Refs.getAccount() are process-wide, so each test sets the state it
 * depends on before acting.
 */
package com.welvatia.mobility.login;

import static com.welvatia.mobility.TestSupport.text;
import static com.welvatia.mobility.TestSupport.type;
import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ViewFlipper;

import com.welvatia.mobility.AppUpdateActivity;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.refs.IRefsMetaDataCompletionHandler;
import com.welvatia.mobility.networking.refs.Refs;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Username login, expired password and remember me, against the Refs stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UsernameLoginTest extends LoginTestBase {

    @Test
    public void refsLoginLoadsTheUserDataAndEntersTheApp() throws Exception {
        markReturningUser("alice");
        UsernameLoginFragment fragment = usernameScreenFor("acme");

        // Success is not shown on the fragment itself. It shows as the login activity launching
        // its successor, which the next two lines wait for and inspect.
        logIn(fragment, "alice", "secret1");

        Intent next = waitForStartedActivity((LoginActivity) fragment.getActivity());
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", account().getUserName());
        assertTrue(account().isLoggedIn());
        // The login also loaded the Refs metadata served by the test server: default site S1 with
        // a site-map entry, a demo date and the US locale.
        assertEquals("S1", Refs.getAccount().getDefaultSiteId());
        assertNotNull(Refs.getAccount().getSiteMap().get("S1"));
        assertNotNull(Refs.getAccount().getDemoDate());
        assertEquals(Locale.US, Refs.getAccount().getLocale());

        // Replaces the shared client with one that answers every GET inline with a bare success
        // body. This lets the reload below finish before the assertions run, without a server
        // round trip.
        HttpClientWrapper.setSharedClient(new HttpClientWrapper() {
            @Override
            public void get(String urlString, IHttpRequestHandler handler) {
                handler.onSuccess("{\"success\": true}");
            }
        });
        final List<Throwable> completions = new ArrayList<>();
        // loadSiteData is invoked reflectively. Its completion handler appends whatever it
        // receives to completions, so a null entry means completion without an error.
        ReflectionHelpers.callInstanceMethod(Refs.getAccount(), "loadSiteData", ReflectionHelpers.ClassParameter.from(
                IRefsMetaDataCompletionHandler.class, (IRefsMetaDataCompletionHandler) completions::add));
        // Exactly one completion with a null argument. The default site is still S1 afterwards, so
        // a reply carrying no site data does not wipe the metadata loaded at login.
        assertEquals(Collections.singletonList(null), completions);
        assertEquals("S1", Refs.getAccount().getDefaultSiteId());
    }

    @Test
    public void theWebViewCopyOfASecureLoginCookieIsSentOverHttpsOnly() throws Exception {
        // The cookie is marked secure and scoped to the loopback host the server runs on, so it
        // matches the base URL only by host.
        HttpCookie secureCookie = new HttpCookie("REFSToken", "t1");
        secureCookie.setDomain("127.0.0.1");
        secureCookie.setSecure(true);
        NativeCookieManager cookies = MainApplication.getInstance().getNativeCookieManager();
        cookies.getCookieManager().getCookieStore().add(new URI(server.baseUrl()), secureCookie);

        // After the native store is copied into the WebView CookieManager, the plain http base URL
        // gets no cookie. The same address over https gets the token, because a secure cookie may
        // only travel over HTTPS.
        cookies.synchronizeWebViewCookies(MainApplication.getInstance());
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        assertEquals("REFSToken=t1", CookieManager.getInstance().getCookie(server.baseUrl().replace("http:", "https:")));
    }

    @Test
    public void wrongEmptyAndMissingCustomerLoginsShowTheirMessages() throws Exception {
        final UsernameLoginFragment fragment = usernameScreenFor("acme");
        final View view = fragment.getView();

        // Each empty-field case has its own message. The message is read immediately, with no
        // wait, so these checks are decided on the screen before any reply from the server. The
        // three cases are: both fields empty, only the username empty, only the password empty.
        logIn(fragment, "", "");
        assertEquals(fragment.getString(R.string.mf_login_UsernamePasswordIsRequired), text(view, R.id.login_incorrect_credentials));
        logIn(fragment, "", "secret1");
        assertEquals(fragment.getString(R.string.mf_login_UsenameIsRequired), text(view, R.id.login_incorrect_credentials));
        logIn(fragment, "alice", "");
        assertEquals(fragment.getString(R.string.mf_login_PasswordIsRequired), text(view, R.id.login_incorrect_credentials));

        // A wrong password is refused by the server, so the message arrives asynchronously and
        // must be polled for. The login button must be enabled again afterwards so the user can
        // retry.
        logIn(fragment, "alice", "wrong");
        waitUntil("the server's message", () -> fragment.getString(R.string.mf_login_UsernamePasswordIncorrect)
                .equals(text(view, R.id.login_incorrect_credentials)));
        assertTrue(view.findViewById(R.id.login).isEnabled());

        // commit() writes the removal synchronously, so the very next login already sees no
        // customerId. It then shows a toast asking for the customer instead of logging in.
        MainApplication.getInstance().getPreferences().edit().remove("customerId").commit();
        logIn(fragment, "alice", "secret1");
        assertEquals(fragment.getString(R.string.mf_cps_PleaseEnterCustomer), ShadowToast.getTextOfLatestToast());
    }

    /** Logs in as erin, whose password has expired, and follows the dialog to the reset page. */
    private static ViewFlipper resetPageAfterAnExpiredLogin(final UsernameLoginFragment fragment) throws Exception {
        markReturningUser("erin");
        logIn(fragment, "erin", "oldpass1");
        // Matches the dialog by its expired-password message, not merely by existence, so an older
        // dialog still reported as latest cannot satisfy the wait.
        waitUntil("the expired-password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && fragment.getString(R.string.mf_login_PasswordHasExpired).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Confirming and then draining the main looper lets the flipper switch pages before its
        // current child is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewFlipper flipper = (ViewFlipper) fragment.getView().findViewById(R.id.username_login_flipper);
        assertEquals(R.id.password_reset_dialog, flipper.getCurrentView().getId());
        return flipper;
    }

    @Test
    public void expiredPasswordIsChangedOnTheResetPageThenLogsIn() throws Exception {
        final UsernameLoginFragment fragment = usernameScreenFor("acme");
        final View view = fragment.getView();
        resetPageAfterAnExpiredLogin(fragment);

        // With every field empty the reset page asks for both the old and the new password.
        view.findViewById(R.id.pwd_update).performClick();
        assertEquals(fragment.getString(R.string.mf_login_OldNewPasswordRequired), text(view, R.id.pwd_incorrect_credentials));
        type(view, R.id.old_password, "oldpass1");
        type(view, R.id.new_password, "newpass1");
        // The confirmation differs from the new password, so the mismatch message appears without
        // a server call.
        type(view, R.id.confirm_password, "newpass2");
        view.findViewById(R.id.pwd_update).performClick();
        assertEquals(fragment.getString(R.string.mf_login_PasswordsDonotMatch), text(view, R.id.pwd_incorrect_credentials));
        // new_password still holds newpass1 from above. Only the old password is made wrong, so
        // the refusal comes from the server and is polled for.
        type(view, R.id.old_password, "wrong1");
        type(view, R.id.confirm_password, "newpass1");
        view.findViewById(R.id.pwd_update).performClick();
        waitUntil("the refusal", () -> fragment.getString(R.string.mf_login_UsernamePasswordIncorrect).equals(text(view, R.id.pwd_incorrect_credentials)));
        // A newly started login activity must not inherit that refusal. Its username screen keeps
        // the error label fully transparent (alpha 0).
        final LoginActivity recreated = startLogin();
        waitUntil("the username screen", () -> shown(recreated) instanceof UsernameLoginFragment);
        assertEquals(0f, shown(recreated).getView().findViewById(R.id.login_incorrect_credentials).getAlpha(), 0f);

        // Fixes the old password on the original fragment's view. Because new_password was never
        // retyped, all three fields are now consistent.
        type(view, R.id.old_password, "oldpass1");
        type(view, R.id.confirm_password, "newpass1");
        view.findViewById(R.id.pwd_update).performClick();
        // A successful change logs erin in with the new password. The server log proves the change
        // went through the changePassword endpoint of customer acme.
        Intent next = waitForStartedActivity((LoginActivity) fragment.getActivity());
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests().contains("POST /refs/acme/data/changePassword"));
        assertEquals("erin", account().getUserName());
    }

    @Test
    public void aFailedLoginAfterAPasswordChangeReturnsToTheLoginPage() throws Exception {
        final UsernameLoginFragment fragment = usernameScreenFor("acme");
        final View view = fragment.getView();
        // Wraps the real provider so the server stops the moment the new password is used. The
        // first login with oldpass1 still goes through, but the login that follows the change
        // cannot reach the server.
        account().setLoginProvider(new RefsLoginProvider() {
            @Override
            public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler handler) {
                if (password.equals("newpass1")) {
                    server.stop();
                }
                super.login(username, password, customerRecord, handler);
            }
        });
        final ViewFlipper flipper = resetPageAfterAnExpiredLogin(fragment);

        type(view, R.id.old_password, "oldpass1");
        type(view, R.id.new_password, "newpass1");
        type(view, R.id.confirm_password, "newpass1");
        view.findViewById(R.id.pwd_update).performClick();
        // The failed follow-up login flips back to the login page with the error label fully
        // visible (alpha 1). Both the login and update buttons are enabled again.
        waitUntil("the login page", () -> flipper.getCurrentView().getId() == R.id.login_dialog);
        assertEquals(1f, view.findViewById(R.id.login_incorrect_credentials).getAlpha(), 0f);
        assertTrue(view.findViewById(R.id.login).isEnabled());
        assertTrue(view.findViewById(R.id.pwd_update).isEnabled());
    }

    @Test
    public void rememberedPasswordIsKeptEncryptedAndLogsInOnTheNextStart() throws Exception {
        markReturningUser("alice");
        UsernameLoginFragment fragment = usernameScreenFor("acme");
        // For this returning user the remember-me option is offered, and it is ticked before
        // logging in.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.remember_me_container).getVisibility());
        fragment.getView().findViewById(R.id.remember_me).performClick();
        logIn(fragment, "alice", "secret1");
        waitForStartedActivity((LoginActivity) fragment.getActivity());

        // A value is stored under "password", but it is not the typed text. The account still
        // returns the plain password, so the stored form is converted both on the way in and on
        // the way back.
        String stored = MainApplication.getInstance().getPreferences().getString("password", null);
        assertNotNull(stored);
        assertNotEquals("secret1", stored);
        assertEquals("secret1", account().getPassword());

        // The next start logs in without typing and goes straight to AppUpdateActivity, which is
        // only possible if the stored value can be turned back into the password.
        LoginActivity nextStart = startLogin();
        Intent next = waitForStartedActivity(nextStart);
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rememberMeKeepsThePasswordAfterARefusedLoginAndAfterALogout() throws Exception {
        UsernameLoginFragment fragment = usernameScreenFor("acme");
        fragment.getView().findViewById(R.id.remember_me).performClick();
        // A refused attempt followed by the right password must not clear the remembered password.
        wrongThenRightPassword(fragment, "alice", "secret1", R.string.mf_login_UsernamePasswordIncorrect);
        assertEquals("secret1", account().getPassword());

        // Logout starts a new login activity. The test builds that activity from the exact intent
        // logout started, so any extras it carries are kept.
        MainApplication.getInstance().logout(fragment.getActivity());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(fragment.getActivity()).getNextStartedActivity()).setup().get();
        waitUntil("the username screen", () -> shown(login) instanceof UsernameLoginFragment);
        UsernameLoginFragment again = (UsernameLoginFragment) shown(login);
        // The option is ticked again on the new screen. The password must survive this second
        // login and then drive an automatic login on the following start.
        again.getView().findViewById(R.id.remember_me).performClick();
        logIn(again, "alice", "secret1");
        waitForStartedActivity((LoginActivity) again.getActivity());
        assertEquals("secret1", account().getPassword());

        Intent next = waitForStartedActivity(startLogin());
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutRememberMeNoPasswordIsKept() throws Exception {
        markReturningUser("alice");
        UsernameLoginFragment fragment = usernameScreenFor("acme");
        logIn(fragment, "alice", "secret1");
        waitForStartedActivity((LoginActivity) fragment.getActivity());

        // Without the option ticked nothing is written to preferences, and the account keeps no
        // password after login.
        assertNull(MainApplication.getInstance().getPreferences().getString("password", null));
        assertNull(account().getPassword());
    }
}
