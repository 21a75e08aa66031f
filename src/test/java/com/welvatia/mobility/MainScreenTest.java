/*
 * Exercises ApplicationActivity after login: the drawer built from the user's tabs, routing of tab
 * links to fragments, icon loading through the shared BitmapLruCache, fragment retention across a
 * rotation, translated titles and the settings screen. The static helpers are package-visible so
 * other tests, such as AppUpdateTest, can read the drawer. Each test enters through
 * enterApplication or the login screens from LoginTestBase and then drives views directly, idling
 * the main looper after clicks.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.TestSupport.text;
import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.networking.BitmapLruCache;
import com.welvatia.mobility.session.TabModel;
import com.welvatia.mobility.ui.fragments.UnsupportedFragment;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.fragments.resource.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen and its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends LoginTestBase {

    static ListView drawerList(ApplicationActivity activity) {
        return (ListView) activity.findViewById(R.id.drawerList);
    }

    static Fragment mainFragment(ApplicationActivity activity) {
        return TestSupport.shownFragment(activity, R.id.main);
    }

    static void selectTab(ApplicationActivity activity, int position) {
        ListView list = drawerList(activity);
        // Builds a new row for the click and passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs queued main-thread work so that whatever the click scheduled is applied before the
        // caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(ApplicationActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    static AlertDialog latestDialogSaying(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test unless the newest dialog carries exactly this message.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static List<String> tabTitles(ApplicationActivity activity) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawerList(activity).getAdapter().getCount(); i++) {
            titles.add(((TabModel) drawerList(activity).getAdapter().getItem(i)).getTranslatedTitle());
        }
        return titles;
    }

    @Test
    public void drawerListsTheTabsOfTheUsersRolesAndRoutesEachLink() throws Exception {
        // jack's drawer has Orders at 0, Reports at 1 and Help at 2, as the later clicks show.
        final ApplicationActivity activity = enterApplication("jdaco", "jack", "jdapass3");

        List<String> titles = tabTitles(activity);
        // jack's roles give three tabs, with Planning and Settings left out.
        assertEquals(3, titles.size());
        assertEquals("Orders", titles.get(0));
        assertFalse(titles.contains("Planning"));
        assertFalse(titles.contains("Settings"));

        assertTrue(mainFragment(activity) instanceof SenchaWebViewFragment);
        assertEquals("orders", MobileToolsApplication.getActiveRoute());
        assertEquals("Orders", title(activity));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.mfAction);
        assertEquals(0xFF2E7D32, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The logo and the icons arrive over the network, so the test polls until each ImageView
        // holds a bitmap.
        waitUntil("the company logo", () -> TestSupport.showsBitmap(activity.findViewById(R.id.companyLogo)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.companyLogo).getVisibility());
        for (final int position : new int[]{0, 2}) {
            final View row = drawerList(activity).getAdapter().getView(position, null, drawerList(activity));
            waitUntil("the icon of tab " + position, () -> TestSupport.showsBitmap(row.findViewById(R.id.icon)));
        }

        selectTab(activity, 2);
        WebViewFragment help = (WebViewFragment) mainFragment(activity);
        // An http link opens in a WebViewFragment that loads the address as given.
        assertEquals("https://www.example.com/help", shadowOf(help.getWebView()).getLastLoadedUrl());
        assertEquals("Help", title(activity));

        selectTab(activity, 1);
        assertTrue(mainFragment(activity) instanceof UnsupportedFragment);
        assertEquals("Router lookup miss: uri mobility://reports", ((android.widget.TextView) mainFragment(activity).getView()).getText().toString());
        assertEquals("Reports", title(activity));
    }

    @Test
    public void aDrawerRowBoundToAnotherTabDuringAnIconDownloadKeepsItsOwnIcon() throws Exception {
        ApplicationActivity activity = enterApplication("jdaco", "jack", "jdapass3");
        ListView list = drawerList(activity);
        final String ordersIcon = ((TabModel) list.getAdapter().getItem(0)).getIcon();
        // Emptying the cache forces a real download, so the new row's ImageView starts empty.
        BitmapLruCache.getLruCache().evictAll();

        View row = list.getAdapter().getView(0, null, list);
        assertNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        // Rebinds the same row to tab 1 before the Orders icon arrives; once that download reaches
        // the cache, the row must still show no bitmap.
        list.getAdapter().getView(1, row, list);
        waitUntil("the Orders icon", () -> BitmapLruCache.getLruCache().getBitmap(ordersIcon) != null);
        assertFalse(TestSupport.showsBitmap(row.findViewById(R.id.icon)));
    }

    @Test
    public void afterARotationTheRetainedDrawerHoldsOnlyTheNewActivitysTabs() throws Exception {
        logInOnTheLoginScreens("jdaco", "jack", "jdapass3");
        Intent intent = new Intent(MainApplication.getInstance(), ApplicationActivity.class);
        intent.putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, true);
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class, intent).setup();
        selectTab(controller.get(), 2);
        Fragment help = mainFragment(controller.get());
        // The drawer fragment is found by its transaction tag so the same instance can be compared
        // after recreation.
        NavigationDrawerFragment retained = (NavigationDrawerFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(NavigationDrawerFragment.FRAGMENT_TRANSACTION_TAG);

        // recreate() acts as a configuration change: the drawer instance survives, and its tab
        // list must be rebuilt for the new activity without the Help fragment created before.
        controller.recreate();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().contains(retained));
        // tabFragments is private, so it is read by reflection.
        List<Fragment> tabFragments = ReflectionHelpers.getField(retained, "tabFragments");
        assertEquals(3, tabFragments.size());
        assertFalse(tabFragments.contains(help));
    }

    @Test
    public void tabTitlesFollowTheUsersLanguageAndRolelessUsersSeeEveryTab() throws Exception {
        // francois has French as his language and no roles.
        ApplicationActivity activity = enterApplication("acme", "francois", "secret3");

        List<String> titles = tabTitles(activity);
        assertEquals("Commandes", titles.get(0));
        // Planning, hidden from jack, is shown to a user without roles.
        assertTrue(titles.contains("Planning"));
        assertEquals("Commandes", title(activity));
    }

    @Test
    public void settingsShowTheAccountAndOfferAppInfoRefreshAndLogout() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        // The source client mode is on for this block only and is restored in finally, so the
        // minified mode holds for the other tests.
        MobileToolsApplication.setClientMode(MobileToolsApplication.CLIENT_MODE_SRC);
        try {
            activity.findViewById(R.id.settingsIcon).performClick();
            Fragment settings = mainFragment(activity);
            assertTrue(settings instanceof SettingsFragment);
            View view = settings.getView();
            assertEquals("1.0.0", text(view, R.id.versionNumber));
            assertEquals("alice", text(view, R.id.username));
            assertEquals("acme", text(view, R.id.customerId));
            assertEquals("Settings", title(activity));

            view.findViewById(R.id.appInfoBtn).performClick();
            Intent appInfo = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
            // App info opens the system details screen for this package.
            assertEquals("package:com.welvatia.mobility", appInfo.getDataString());

            android.webkit.WebView webView = (android.webkit.WebView) MobileToolsApplication.getSharedCordovaWebView().getView();
            // Loading a blank page first lets the next assertion prove that the refresh button
            // reloaded the index page.
            webView.loadUrl("about:blank");
            assertEquals(View.VISIBLE, view.findViewById(R.id.refreshAppCodeBtn).getVisibility());
            view.findViewById(R.id.refreshAppCodeBtn).performClick();
            assertEquals(AppCodeManager.getUrlForIndexPage(activity), shadowOf(webView).getLastLoadedUrl());
        } finally {
            MobileToolsApplication.setClientMode(MobileToolsApplication.CLIENT_MODE_MIN);
        }

        mainFragment(activity).getView().findViewById(R.id.logoutBtn).performClick();
        AlertDialog confirm = latestDialogSaying(activity.getString(R.string.mf_settings_AreYouSure));
        // Nothing starts before the confirmation is accepted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout finishes through queued main-thread work, which is run before checking for the
        // login screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.welvatia.mobility.login.LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
