/*
 * Runs the app-code update end to end under Robolectric against the test server. logInAsAlice goes
 * through the login screens to AppUpdateActivity, and update() runs that activity until it starts
 * the main screen. The tests then check where getUrlForIndexPage points and how many HEAD and GET
 * requests the zip path received. The server field comes from LoginTestBase and is stopped or
 * replaced inside tests to simulate outages. The last test calls DefaultZipHandler directly with a
 * zip built in memory.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.io.DefaultZipHandler;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.login.UsernameLoginFragment;
import com.welvatia.mobility.session.TabModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * After login the app code is downloaded from the refs server into files/www, or the embedded
 * or cached copy is used.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends LoginTestBase {
    private static final String ZIP = "/refs/acme/web/mobility/mobility.min.zip";

    /** Logs in as alice after looking acme up, which makes acme the previous customer the next time. */
    private static void logInAsAlice() throws Exception {
        // A returning user may land on the username screen; clicking the customer control brings
        // back the customer id screen so acme can be entered.
        markReturningUser("alice");
        final LoginActivity activity = startLogin();
        if (shown(activity) instanceof UsernameLoginFragment) {
            shown(activity).getView().findViewById(R.id.customer).performClick();
        }
        submitCustomerId(activity, "acme");
        waitUntil("the username screen", () -> shown(activity) instanceof UsernameLoginFragment);
        logIn((UsernameLoginFragment) shown(activity), "alice", "secret1");
        // Login must hand over to AppUpdateActivity rather than straight to the main screen.
        Intent next = waitForStartedActivity(activity);
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Runs the update activity and returns the intent it starts the main screen with. */
    private static Intent update() throws Exception {
        final AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        // Polls until the update activity has queued its next activity start, then takes that
        // intent.
        waitUntil("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is told app code is present whichever source was picked, embedded,
        // cached or downloaded.
        assertTrue(next.getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, false));
        return next;
    }

    private static File downloadedIndex() {
        return new File(MainApplication.getInstance().getFilesDir(), "www/app/index.html");
    }

    private static String indexUrl() {
        return AppCodeManager.getUrlForIndexPage(MainApplication.getInstance());
    }

    private int requestsFor(String request) {
        // Quoting makes the method, the path and its dots match literally, so only exact request
        // lines are counted.
        return TestSupport.requestsMatching(server, java.util.regex.Pattern.quote(request));
    }

    @Test
    public void newCustomerDownloadsTheAppCodeAndTheSameVersionIsNotFetchedAgain() throws Exception {
        logInAsAlice();
        update();

        assertTrue(new String(Files.readAllBytes(downloadedIndex().toPath()), StandardCharsets.UTF_8).contains("Downloaded app code"));
        assertEquals("file://" + downloadedIndex().getAbsolutePath(), indexUrl());
        assertNotNull(MainApplication.getInstance().getPreferences().getString(AppCodeManager.ZIP_ETAG_DEFAULTS_KEY, null));
        assertEquals(1, requestsFor("GET " + ZIP));

        logInAsAlice();
        assertTrue(account().isPreviousCustomer());
        update();
        // Each update sends a HEAD for the zip, two so far, but the second update issued no
        // further GET.
        assertEquals(2, requestsFor("HEAD " + ZIP));
        assertEquals(1, requestsFor("GET " + ZIP));
    }

    @Test
    public void failingServerFallsBackToTheEmbeddedOrTheCachedAppCode() throws Exception {
        logInAsAlice();
        // With the server down, the first update falls back to the copy bundled in the assets.
        server.stop();
        update();
        assertEquals("file:///android_asset/www/app/index.html", indexUrl());

        // The new server is assigned back to the shared field so the helpers and later assertions
        // talk to it.
        server = TestSupport.startServer();
        logInAsAlice();
        update();
        assertEquals("file://" + downloadedIndex().getAbsolutePath(), indexUrl());

        logInAsAlice();
        // Once a download has succeeded, a later outage keeps the cached files/www copy instead of
        // the asset copy.
        server.stop();
        update();
        assertEquals("file://" + downloadedIndex().getAbsolutePath(), indexUrl());
    }

    @Test
    public void afterLoggingOutOfACustomerWhoseUpdateFellBackTheNextCustomerGetsItsAppConfig() throws Exception {
        // jdaco's update ends on the embedded code; logging out and in as acme must still fetch
        // acme's AppConfig.
        LoginActivity jda = logInOnTheLoginScreens("jdaco", "jack", "jdapass3");
        update();
        assertEquals("file:///android_asset/www/app/index.html", indexUrl());
        MainApplication.getInstance().logout(jda);
        assertEquals(LoginActivity.class.getName(), shadowOf(jda).getNextStartedActivity().getComponent().getClassName());

        logInAsAlice();
        assertTrue(server.requests().contains("GET /mpdt/acme/AppConfig"));
        ApplicationActivity main = startApplication();
        assertEquals("Orders", ((TabModel) MainScreenTest.drawerList(main).getAdapter().getItem(0)).getTranslatedTitle());
    }

    @Test
    public void zipEntriesOutsideTheAppCodeFolderAreSkippedAndFilesGetTheirFolders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"../escaped.txt", "app/index.html"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        File files = MainApplication.getInstance().getFilesDir();

        new DefaultZipHandler().unzip(new ByteArrayInputStream(bytes.toByteArray()), "www", MainApplication.getInstance());

        assertTrue(new File(files, "www/app/index.html").exists());
        // escaped.txt would land directly in the files directory if the ../ entry were followed.
        assertFalse(new File(files, "escaped.txt").exists());
    }
}
