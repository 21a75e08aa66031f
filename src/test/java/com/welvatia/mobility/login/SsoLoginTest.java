/*
 * Drives single sign-on for three back ends through SsoUsernameLoginFragment. The LoginTestBase
 * helpers post the sign-in form, move its cookie into the WebView's CookieManager and fire the
 * page callbacks. The tests that complete a login first mark the expected user as returning, so
 * the finished login starts AppUpdateActivity directly. The other tests check that closing the
 * screen, a missing session cookie and an untrusted certificate each end without a login.
 */
package com.welvatia.mobility.login;

import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.welvatia.mobility.AppUpdateActivity;
import com.welvatia.mobility.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Single sign-on. Robolectric's WebView loads no page, so the test plays the browser: it signs
 * in at the stand-in's SSO page, keeps the session cookie in the WebView's cookie manager, reaches
 * the endpoint and, for Refs, runs the page script's JSInterface.setName.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest extends LoginTestBase {

    @Test
    public void refsSsoCopiesTheSessionCookieAndTakesTheUserNameFromThePage() throws Exception {
        markReturningUser("alice");
        SsoUsernameLoginFragment fragment = loginScreenFor("ssorefs", SsoUsernameLoginFragment.class);
        LoginActivity activity = (LoginActivity) fragment.getActivity();
        // A name pushed before the endpoint is reached is not acted on: even after the main looper
        // is idled there is no getSiteData request.
        setNameFromThePage(fragment, "mallory");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(server.requests().toString().contains("getSiteData"));

        String cookie = signInAndReachTheEndpoint(fragment, "alice", "secret1");
        // The session cookie is copied from the WebView into the native store for the endpoint.
        assertTrue(cookie.startsWith("REFSSessionID="));
        String endpoint = account().getCustomerRecord().getUrl("refs");
        assertTrue(nativeCookieStoreHas(endpoint, cookie));
        // On reaching the endpoint the fragment loads a javascript: URL that asks the page for its
        // user name; the test answers by calling setName as that script would.
        assertEquals("javascript: JSInterface.setName(RP.globals.getValue('USERNAME'));", shadowOf(webView(fragment)).getLastLoadedUrl());
        setNameFromThePage(fragment, "alice");

        Intent next = waitForStartedActivity(activity);
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", account().getUserName());
        // The name from the page becomes the account's user name and leads to the getSiteData
        // request.
        assertTrue(server.requests().contains("GET /refs/ssorefs/data/getSiteData"));
    }

    @Test
    public void jdaSsoTakesTheUserNameFromTheProviderAndLoadsTheRoles() throws Exception {
        // The account ends up with this fixed user name rather than the one typed at sign-in, so
        // that is the name marked as returning.
        markReturningUser("JdaPlatformSsoUsername");
        SsoUsernameLoginFragment fragment = loginScreenFor("ssojda", SsoUsernameLoginFragment.class);

        String cookie = signInAndReachTheEndpoint(fragment, "jane", "jdapass1");
        assertTrue(cookie.startsWith("JSESSIONID="));

        Intent next = waitForStartedActivity((LoginActivity) fragment.getActivity());
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("JdaPlatformSsoUsername", account().getUserName());
        assertEquals("planner", account().getRoles().get(0));
    }

    @Test
    public void gcpSsoCopiesEveryCookieOfTheEndpoint() throws Exception {
        markReturningUser("GCP User");
        SsoUsernameLoginFragment fragment = loginScreenFor("ssogcp", SsoUsernameLoginFragment.class);
        String endpoint = account().getCustomerRecord().getUrl("GCP");
        // A second cookie is set on the endpoint before sign-in, so the test can check that every
        // endpoint cookie is copied, not only the session cookie.
        CookieManager.getInstance().setCookie(endpoint, "GCPTOKEN=dG9rZW4=; path=/");

        String cookie = signInAndReachTheEndpoint(fragment, "gail", "gcppass1");

        Intent next = waitForStartedActivity((LoginActivity) fragment.getActivity());
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GCP User", account().getUserName());
        assertTrue(nativeCookieStoreHas(endpoint, cookie));
        assertTrue(nativeCookieStoreHas(endpoint, "GCPTOKEN=dG9rZW4="));
    }

    @Test
    public void closeAndAMissingSessionCookieReturnToTheCustomerScreen() throws Exception {
        final SsoUsernameLoginFragment fragment = loginScreenFor("ssorefs", SsoUsernameLoginFragment.class);
        final LoginActivity activity = (LoginActivity) fragment.getActivity();
        // Close goes straight back to the customer screen.
        fragment.getView().findViewById(R.id.close_btn).performClick();
        assertTrue(shown(activity) instanceof CustomerChangeLoginFragment);

        submitCustomerId(activity, "ssorefs");
        waitUntil("the SSO screen", () -> shown(activity) instanceof SsoUsernameLoginFragment);
        WebView webView = webView(fragment);
        String endpoint = account().getCustomerRecord().getUrl("refs");
        // Finishing the endpoint page without any sign-in cookie set means no session can be
        // established.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, endpoint);

        waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && fragment.getString(R.string.mf_sso_UnableToEstablishSession).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // While the error dialog is showing the SSO screen remains, and only the dialog's positive
        // button returns to the customer screen.
        assertTrue(shown(activity) instanceof SsoUsernameLoginFragment);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the customer screen", () -> shown(activity) instanceof CustomerChangeLoginFragment);
    }

    @Test
    public void anUntrustedCertificateOnTheSsoPageCanOnlyCancelTheLoad() throws Exception {
        SsoUsernameLoginFragment fragment = loginScreenFor("ssorefs", SsoUsernameLoginFragment.class);
        WebView webView = webView(fragment);
        final List<String> answers = new ArrayList<>();
        SslErrorHandler sslErrorHandler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // An SSL_UNTRUSTED error with no certificate is delivered straight to the client, with a
        // handler that records which answer it receives.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, sslErrorHandler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, webView.getUrl()));

        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The warning names the page's host, and its positive button is not visible, so the
        // negative button, which cancels, is the only choice.
        assertTrue(shadowOf(warning).getMessage().toString().contains("127.0.0.1"));
        assertNotEquals(View.VISIBLE, warning.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work posted by the click before the answers are read, so
        // exactly one cancel is expected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[cancel]", answers.toString());
    }
}
