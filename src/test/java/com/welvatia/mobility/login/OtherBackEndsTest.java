/*
 * Checks login through back ends other than the default, each chosen by the login provider that
 * the customer lookup installs for a given customer ID. Most tests go through the username screen
 * and wrongThenRightPassword, then check results specific to the provider, such as the roles. One
 * test drives OpenAccessAccount directly, with an HTTP client whose post answers with a fixed
 * fault document, so the server is not involved in that login.
 */
package com.welvatia.mobility.login;

import static com.welvatia.mobility.TestSupport.text;
import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.welvatia.mobility.R;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.networking.cognos.CognosLoginProvider;
import com.welvatia.mobility.networking.jda.JdaLoginProvider;
import com.welvatia.mobility.networking.openaccess.OpenAccessAccount;
import com.welvatia.mobility.networking.openaccess.OpenAccessHttpClient;
import com.welvatia.mobility.networking.openaccess.OpenAccessLoginProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Back ends other than Refs, detected from the CPS record.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherBackEndsTest extends LoginTestBase {

    @Test
    public void jdaPlatformChecksBasicCredentialsThenLoadsTheRoles() throws Exception {
        UsernameLoginFragment fragment = usernameScreenFor("jdaco");
        assertTrue(account().getLoginProvider() instanceof JdaLoginProvider);

        // This password contains '?', and the last test's password contains '&' and '<', so each
        // provider's way of sending credentials is tried with characters that need care in URLs
        // and XML.
        wrongThenRightPassword(fragment, "jane", "jda?pass1", R.string.mf_login_UsernamePasswordIncorrect);
        // After login the account holds the single role, fetched through the identity request that
        // the server logged.
        assertEquals(Collections.singletonList("planner"), account().getRoles());
        assertTrue(server.requests().contains("GET /jda/jdaco/identity"));
    }

    @Test
    public void jdaFailsWithoutRolesAndWithoutALoginAddress() throws Exception {
        final UsernameLoginFragment fragment = usernameScreenFor("jdaco");
        // This user gets the generic authentication failure rather than the wrong-password
        // message.
        logIn(fragment, "nemo", "jdapass2");
        waitUntil("the generic failure", () -> fragment.getString(R.string.mf_login_GenericAuthenticationFailed)
                .equals(text(fragment.getView(), R.id.login_incorrect_credentials)));

        final LoginActivity activity = (LoginActivity) fragment.getActivity();
        // A second customer ID is looked up from the customer screen; the wait also checks the
        // stored ID, so the earlier username screen cannot satisfy it.
        fragment.getView().findViewById(R.id.customer).performClick();
        submitCustomerId(activity, "jdanologin");
        waitUntil("the username screen", () -> shown(activity) instanceof UsernameLoginFragment && "jdanologin".equals(account().getStoredCustomerId()));
        final UsernameLoginFragment noLoginAddress = (UsernameLoginFragment) shown(activity);
        logIn(noLoginAddress, "jane", "jdapass1");
        waitUntil("the failure", () -> noLoginAddress.getString(R.string.mf_login_UsernamePasswordIncorrect)
                .equals(text(noLoginAddress.getView(), R.id.login_incorrect_credentials)));
        // Without a login address, the request goes to the customer's base path with nothing after
        // it, and the login fails as a wrong password.
        assertTrue(server.requests().contains("GET /jda/jdanologin/"));
    }

    @Test
    public void openAccessAnswersWithAnXmlBoolean() throws Exception {
        UsernameLoginFragment fragment = usernameScreenFor("openco");
        assertTrue(account().getLoginProvider() instanceof OpenAccessLoginProvider);

        wrongThenRightPassword(fragment, "oscar", "oapass1", R.string.mf_login_UsernamePasswordIncorrect);
    }

    @Test
    public void openAccessReplyWithoutABooleanIsAFailedLogin() throws Exception {
        final List<String> failures = new ArrayList<>();
        // The client factory returns a client whose post answers at once with a fault that holds
        // no boolean.
        OpenAccessAccount openAccess = new OpenAccessAccount(uri -> new OpenAccessHttpClient(uri) {
            @Override
            public void post(String url, String string, IHttpRequestHandler handler) {
                handler.onSuccess("<Fault><Reason>Service unavailable</Reason></Fault>");
            }
        });
        openAccess.login("oscar", "oapass1", Uri.parse(server.baseUrl()), new IRequestHandler() {
            @Override
            public void requestSucceeded() {
                failures.add("succeeded");
            }

            @Override
            public void requestFailed(String message) {
                failures.add(message);
            }
        });
        // The handler is called once, through requestFailed with a null message, so the list holds
        // exactly one null.
        assertEquals(Collections.singletonList(null), failures);
    }

    @Test
    public void cognosAnswersWithTheAccountInfo() throws Exception {
        UsernameLoginFragment fragment = usernameScreenFor("cogco");
        assertTrue(account().getLoginProvider() instanceof CognosLoginProvider);

        wrongThenRightPassword(fragment, "carl", "cog&pass<1", R.string.mf_login_UsernamePasswordIncorrect);
    }
}
