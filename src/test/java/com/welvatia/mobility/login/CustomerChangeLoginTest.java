/*
 * Tests the customer-ID screen: looking an ID up, caching the provisioning record and app config
 * as files, the drop-down of stored IDs, the error messages and the demo customer. Lookups go to
 * the test server, and lookups() counts them in its request log to tell cache hits from fetches.
 * Before each restart the tests clear the in-memory customer record with setCustomerRecord(null),
 * so the new LoginActivity must reload it from the cached files or from the server.
 */
package com.welvatia.mobility.login;

import static com.welvatia.mobility.TestSupport.text;
import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.welvatia.mobility.AppUpdateActivity;
import com.welvatia.mobility.R;
import com.welvatia.mobility.TestSupport;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;
import com.welvatia.mobility.session.AppConfigManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Customer ID, session cache and demo customer.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerChangeLoginTest extends LoginTestBase {

    @Test
    public void customerIdIsLookedUpAndCachedThenUsernameLoginFollows() throws Exception {
        usernameScreenFor("acme");

        // A successful lookup leaves both cps.res and mdc.res in the app's files directory. It
        // also stores the ID, fills the record's URLs from the server's base URL and picks the
        // login provider from the record.
        File files = MainApplication.getInstance().getFilesDir();
        assertTrue(new File(files, "cps.res").exists());
        assertTrue(new File(files, "mdc.res").exists());
        assertEquals("acme", account().getStoredCustomerId());
        assertEquals(server.baseUrl() + "/refs/acme", account().getCustomerRecord().getUrl("refs"));
        assertTrue(account().getLoginProvider() instanceof RefsLoginProvider);
        assertEquals("#2E7D32", AppConfigManager.getAppConfigModel().getBrandingColor());
        // Both the provisioning request and the app-config request appear in the server's log.
        assertTrue(server.requests().contains("GET /data/cps/v2/provisions/acme"));
        assertTrue(server.requests().contains("GET /mpdt/acme/AppConfig"));
    }

    @Test
    public void appConfigWithALogoButAnEmptyBrandingColourShowsThePrimaryColour() throws Exception {
        usernameScreenFor("acme");
        File mdc = new File(MainApplication.getInstance().getFilesDir(), "mdc.res");
        // mdc.res is read and written as UTF-16, so the branding colour is blanked in the file's
        // own encoding before the restart reads it.
        String config = new String(Files.readAllBytes(mdc.toPath()), StandardCharsets.UTF_16);
        Files.write(mdc.toPath(), config.replace("#2E7D32", "").getBytes(StandardCharsets.UTF_16));

        // Clearing the record makes the restarted activity reload it, now from the edited cached
        // config.
        account().setCustomerRecord(null);
        final LoginActivity restarted = startLogin();
        waitUntil("the username screen", () -> shown(restarted) instanceof UsernameLoginFragment);
        ColorDrawable background = (ColorDrawable) shown(restarted).getView().findViewById(R.id.login_background).getBackground();
        // With the branding colour empty, the login background uses the primary colour resource.
        assertEquals(ContextCompat.getColor(restarted, R.color.primary), background.getColor());
    }

    @Test
    public void emptyUnknownAndUnreachableCustomerIdsShowTheirMessages() throws Exception {
        final LoginActivity activity = startLogin();
        final View view = shown(activity).getView();

        // Whitespace-only input shows its message right after the click, so the test asserts
        // without waiting.
        submitCustomerId(activity, "   ");
        assertEquals(activity.getString(R.string.mf_cps_NoCustomerIdPresent), text(view, R.id.customerErrorMsg));
        assertEquals(View.VISIBLE, view.findViewById(R.id.customerErrorMsg).getVisibility());

        submitCustomerId(activity, "nobody");
        waitUntil("not found", () -> activity.getString(R.string.mf_cps_CustomerIdNotFound).equals(text(view, R.id.customerErrorMsg)));

        // With the server stopped the lookup cannot connect, which gives a different message from
        // an unknown ID, and the customer screen stays.
        server.stop();
        submitCustomerId(activity, "acme");
        waitUntil("could not locate", () -> activity.getString(R.string.mf_error_CouldNotLocateCPSMessage).equals(text(view, R.id.customerErrorMsg)));
        assertTrue(shown(activity) instanceof CustomerChangeLoginFragment);
    }

    @Test
    public void moreThanOneStoredCustomerIdOffersADropDown() throws Exception {
        UsernameLoginFragment usernameScreen = usernameScreenFor("acme");
        // A second stored ID makes two entries in the list, and the first item is the ID stored
        // first.
        account().addToStoredCustomerIdList("globex");
        final LoginActivity activity = (LoginActivity) usernameScreen.getActivity();

        // Clicking the customer link returns to the customer screen, whose ID field carries the
        // drop-down arrow.
        usernameScreen.getView().findViewById(R.id.customer).performClick();
        ListPopupWindow popup = tapTheDropDownArrow(activity);
        assertTrue(popup.isShowing());
        assertEquals(2, popup.getListView().getAdapter().getCount());
        assertEquals("acme", popup.getListView().getAdapter().getItem(0));

        // Even with no current stored ID, a fresh start still offers the drop-down.
        account().setStoredCustomerId(null);
        assertTrue(tapTheDropDownArrow(startLogin()).isShowing());
    }

    /**
     * Fails first if the field has no right compound drawable (index 2). Otherwise it taps one
     * pixel inside the field's right edge and one pixel from the top with an ACTION_UP. It then
     * reads the fragment's private customerIdList popup by reflection.
     */
    private static ListPopupWindow tapTheDropDownArrow(LoginActivity activity) {
        EditText field = (EditText) shown(activity).getView().findViewById(R.id.customerIdField);
        assertNotNull(field.getCompoundDrawables()[2]);
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));
        return ReflectionHelpers.getField(shown(activity), "customerIdList");
    }

    /** Requests to the provisioning and app-config servers. */
    private int lookups() {
        // Counts logged requests for the provisioning path or for a path ending in AppConfig; each
        // full lookup makes one of each, so one fetch adds 2.
        return TestSupport.requestsMatching(server, ".*/provisions/.*|.*/AppConfig");
    }

    @Test
    public void storedCustomerIsServedFromTheCacheWithinTheHourAndFetchedAfterItOrWhenForced() throws Exception {
        usernameScreenFor("acme");
        // This is the baseline count after the first lookup.
        int requestsAfterLookup = lookups();

        account().setCustomerRecord(null);
        final LoginActivity restarted = startLogin();
        waitUntil("the username screen", () -> shown(restarted) instanceof UsernameLoginFragment);
        // A restart within the hour serves both files from the cache, so the count does not
        // change.
        assertEquals(requestsAfterLookup, lookups());
        assertNotNull(account().getCustomerRecord());

        File cps = new File(MainApplication.getInstance().getFilesDir(), "cps.res");
        // Backdating cps.res by two hours (2 × 3600000 ms) makes the next restart fetch again,
        // adding 2.
        assertTrue(cps.setLastModified(System.currentTimeMillis() - 2 * 3600000L));
        account().setCustomerRecord(null);
        final LoginActivity later = startLogin();
        waitUntil("the username screen", () -> shown(later) instanceof UsernameLoginFragment);
        assertEquals(requestsAfterLookup + 2, lookups());

        // Resubmitting the same ID from the customer screen forces another lookup even though the
        // cache was just refreshed, which brings the total to +4.
        shown(later).getView().findViewById(R.id.customer).performClick();
        submitCustomerId(later, "acme");
        waitUntil("the forced lookup", () -> shown(later) instanceof UsernameLoginFragment);
        assertEquals(requestsAfterLookup + 4, lookups());
    }

    @Test
    public void storedCustomerFetchEndingAfterTheScreenIsLeftOrClosedDoesNotCrash() throws Exception {
        usernameScreenFor("acme");
        File cps = new File(MainApplication.getInstance().getFilesDir(), "cps.res");

        // The stale cache forces a fetch that completes while the activity is stopped with its
        // state saved; the activity is then restarted and the username screen must be resumed.
        assertTrue(cps.setLastModified(System.currentTimeMillis() - 2 * 3600000L));
        account().setCustomerRecord(null);
        final ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class)
                .create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        waitUntil("the fetch", () -> shown(left.get()) instanceof UsernameLoginFragment);
        left.restart().resume();
        assertTrue(shown(left.get()).isResumed());

        // A second stale fetch is started by an activity destroyed straight after create; the
        // record must still arrive without a crash.
        assertTrue(cps.setLastModified(System.currentTimeMillis() - 2 * 3600000L));
        account().setCustomerRecord(null);
        Robolectric.buildActivity(LoginActivity.class).create().destroy();
        waitUntil("the fetch", () -> account().getCustomerRecord() != null);
    }

    @Test
    public void demoCustomerEntersTheAppAsDemoWithoutCredentials() throws Exception {
        LoginActivity activity = startLogin();
        // The demo ID skips the credentials screen and the login request: the account is logged in
        // as Demo with a demo record and no password, and the login activity finishes.
        submitCustomerId(activity, "demo");

        Intent next = waitForStartedActivity(activity);
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Demo", account().getUserName());
        assertTrue(account().isLoggedIn());
        assertTrue(account().getCustomerRecord().isDemo());
        assertTrue(activity.isFinishing());
        assertFalse(server.requests().toString().contains("data/login"));
        assertNull(account().getPassword());
    }
}
