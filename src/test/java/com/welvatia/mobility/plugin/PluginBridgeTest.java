/*
 * Calls the Cordova plug-ins of a running ApplicationActivity the way the page would, by invoking
 * the _cordovaNative bridge. Each answer is read back as the javascript: URL that Cordova loads
 * into the shared WebView. exec sends a call and returns the last URL after draining the main
 * looper. result builds the exact URL expected for a callback id, status and JSON-encoded message.
 * waitForResult polls for answers that arrive later. The tests cover DialogManager,
 * NotificationManager, PageContextManager, PageDirtyStatusManager and NavigationDrawerManager,
 * each starting from a logged-in ApplicationActivity.
 */
package com.welvatia.mobility.plugin;

import static com.welvatia.mobility.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.SenchaWebViewFragment;
import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.time.Duration;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The plug-ins called from the page through the Cordova bridge of a running
 * ApplicationActivity. Robolectric runs no JavaScript: the test calls _cordovaNative.exec as
 * cordova.js does and reads the javascript: URL that carries the result back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest extends LoginTestBase {

    /**
     * Every plug-in answer goes through the single Cordova WebView shared by the application, so
     * all URL checks read this view.
     */
    static WebView sharedWebView() {
        return (WebView) MobileToolsApplication.getSharedCordovaWebView().getView();
    }

    /** Calls the plug-in as cordova.exec does and returns the last URL loaded into the page. */
    static String exec(String service, String action, String callbackId, Object... args) {
        // Robolectric records registered JavaScript interfaces, which lets the test fetch the
        // object Cordova registered as _cordovaNative and call its exec directly. The arguments
        // travel as one JSON array string, as they do from cordova.js.
        SystemWebViewEngine.NativeBridge bridge = (SystemWebViewEngine.NativeBridge) shadowOf(sharedWebView()).getJavascriptInterface("_cordovaNative");
        bridge.exec(service, action, callbackId, new JSONArray(java.util.Arrays.asList(args)).toString());
        // Draining the looper lets answers posted to the main thread be loaded before the URL is
        // read. An answer produced later still needs waitForResult.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(sharedWebView()).getLastLoadedUrl();
    }

    static String result(String callbackId, boolean success, int status, String encodedMessage, boolean keepCallback) {
        // For example, result("a1", true, 1, "\"OK\"", false) yields
        // javascript:cordova.callbackFromNative("a1",true,1,["OK"],false);. encodedMessage must
        // already be JSON text, so strings need their quotes.
        return "javascript:cordova.callbackFromNative(\"" + callbackId + "\"," + success + "," + status + ",[" + encodedMessage + "]," + keepCallback + ");";
    }

    static String waitForResult(final String callbackId) throws Exception {
        // Matches the id inside quotes, so an id that is a prefix of another, such as bad versus
        // bad1, cannot match the wrong callback.
        waitUntil("the result of " + callbackId, () -> shadowOf(sharedWebView()).getLastLoadedUrl().contains("\"" + callbackId + "\""));
        return shadowOf(sharedWebView()).getLastLoadedUrl();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogManagerAlertsConfirmsAndPrompts() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");

        // The last argument is the button label "null", and the button falls back to the localized
        // OK text. Pressing it answers with status 1 and message OK, and keepCallback is false
        // because the call is finished.
        exec("DialogManager", "alert", "alert1", "Saved", "Orders", "null");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        assertEquals("Orders", shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.mf_plugins_dialog_ok), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(result("alert1", true, 1, "\"OK\"", false), shadowOf(sharedWebView()).getLastLoadedUrl());

        // A confirm with a single button label shows it alongside a localized Cancel. Cancel
        // answers success false with status 9 and message ERROR.
        exec("DialogManager", "confirm", "confirm1", "Delete?", "Orders", new JSONArray().put("Yes"), "null");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mf_plugins_dialog_cancel), confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(result("confirm1", false, 9, "\"ERROR\"", false), shadowOf(sharedWebView()).getLastLoadedUrl());

        // With two labels the confirm becomes a list with one item per label. Clicking item 1
        // answers with that label, Sea.
        exec("DialogManager", "confirm", "confirm2", "Ship by", "Orders", new JSONArray().put("Air").put("Sea"), "Not now");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(list).getItems().length);
        shadowOf(list).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result("confirm2", true, 1, "\"Sea\"", false), shadowOf(sharedWebView()).getLastLoadedUrl());

        // Confirming a prompt untouched returns its default text "1". Typing into the prompt's
        // EditText returns the typed text instead.
        exec("DialogManager", "prompt", "prompt1", "Quantity?", "Orders", new JSONArray().put("null").put("null"), "1");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(result("prompt1", true, 1, "\"1\"", false), shadowOf(sharedWebView()).getLastLoadedUrl());
        exec("DialogManager", "prompt", "prompt2", "Quantity?", "Orders", new JSONArray().put("null").put("null"), "1");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("12");
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(result("prompt2", true, 1, "\"12\"", false), shadowOf(sharedWebView()).getLastLoadedUrl());

        // Failure statuses come straight from the bridge. An unknown action gives 7
        // (INVALID_ACTION). An alert with no arguments gives status 8, and only its prefix is
        // checked. An unknown service gives 2 (CLASS_NOT_FOUND_EXCEPTION).
        assertEquals(result("bad1", false, 7, "\"INVALID_ACTION\"", false), exec("DialogManager", "beep", "bad1"));
        assertTrue(exec("DialogManager", "alert", "bad2").startsWith("javascript:cordova.callbackFromNative(\"bad2\",false,8,"));
        assertEquals(result("bad3", false, 2, "\"CLASS_NOT_FOUND_EXCEPTION\"", false), exec("NoSuchPlugin", "alert", "bad3"));
    }

    @Test
    public void notificationManagerRelaysNotificationsToListenersAndPostsThem() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        // The listener is registered under callback id listener1. Each delivered notification
        // answers that id with keepCallback true, so the page can keep receiving on it.
        exec("NotificationManager", "addListener", "listener1", "ORDER_CHANGED", "page");

        // Payloads keep their JSON type: a string is quoted, a number and a boolean are bare, and
        // a JSONObject is inlined as an object.
        NotificationCenter.pushNotification("ORDER_CHANGED", this, "shipped");
        assertEquals(result("listener1", true, 1, "\"shipped\"", true), waitForResult("listener1"));
        NotificationCenter.pushNotification("ORDER_CHANGED", this, 42);
        assertEquals(result("listener1", true, 1, "42", true), waitForResult("listener1"));
        NotificationCenter.pushNotification("ORDER_CHANGED", this, true);
        assertEquals(result("listener1", true, 1, "true", true), waitForResult("listener1"));
        NotificationCenter.pushNotification("ORDER_CHANGED", this, new JSONObject().put("id", 7));
        assertEquals(result("listener1", true, 1, "{\"id\":7}", true), waitForResult("listener1"));

        // After removal the call itself answers OK. A later notification carrying "ignored" never
        // reaches the page, even after the looper is drained.
        assertEquals(result("remove1", true, 1, "\"OK\"", false), exec("NotificationManager", "removeListener", "remove1", "ORDER_CHANGED", "page"));
        NotificationCenter.pushNotification("ORDER_CHANGED", this, "ignored");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(sharedWebView()).getLastLoadedUrl().contains("ignored"));

        // Posting the reauth notification from the page makes the activity add the session-timeout
        // dialog fragment.
        exec("NotificationManager", "postNotification", "post1", ApplicationActivity.MOBILITY_REAUTH_PROMPT_NOTIFICATION, new JSONObject());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SessionTimeoutDialogFragment"));
    }

    @Test
    public void pageContextManagerAnswersTheContextAndMovesTheViewToTheActiveRoute() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        // Set before asking, so the answer shows that items added this way are merged into the
        // page context.
        PageContextManager.setContextItem("theme", "dark");

        exec("PageContextManager", "getPageContext", "context1");
        String url = waitForResult("context1");
        // The context object is cut out of the callback URL, from the first [ to the last ]. Those
        // brackets wrap the single JSON argument.
        JSONObject context = new JSONObject(url.substring(url.indexOf("[") + 1, url.lastIndexOf("]")));
        assertEquals("orders", context.getString("route"));
        assertEquals("en_US", context.getString("locale"));
        assertEquals("en", context.getString("language"));
        assertEquals("min", context.getString("clientMode"));
        // Only the start of the demo date is compared, so the zone offset the formatter appends
        // does not matter.
        assertTrue(context.getString("demoDate").startsWith("2026-03-01T09:30:00"));
        assertEquals("S1", context.getString("defaultSiteId"));
        assertEquals("Main store", context.getJSONObject("siteMap").getJSONObject("S1").getString("name"));
        assertEquals(server.baseUrl() + "/refs/acme", context.getString("baseUrl"));
        assertEquals("alice", context.getString("userName"));
        assertEquals("dark", context.getString("theme"));

        // The CPS account resolves the MPDT service to the server base URL followed by /mpdt/acme,
        // returned as a quoted string.
        exec("PageContextManager", "getUrlFromCpsAccount", "url1", "MPDT");
        assertEquals(result("url1", true, 1, JSONObject.quote(server.baseUrl() + "/mpdt/acme"), false), waitForResult("url1"));

        SenchaWebViewFragment orders = MobileToolsApplication.fragmentForRoute("orders");
        ViewFlipper flipper = orders.getFlipper();
        // Shows child 0 first, so a move of the shared WebView into this flipper is observable.
        flipper.setDisplayedChild(0);
        exec("PageContextManager", "setWebViewToActiveController", "move1", "orders");
        // The move is not instant, and running 100 ms of looper time lets it finish before the
        // flipper is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(sharedWebView(), flipper.getCurrentView());
        assertEquals(result("move1", true, 1, "\"OK\"", false), shadowOf(sharedWebView()).getLastLoadedUrl());

        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NavigationDrawerFragment.FRAGMENT_TRANSACTION_TAG);
        android.widget.ListView tabs = (android.widget.ListView) activity.findViewById(R.id.drawerList);
        // Item 3 of the drawer list swaps the main area to a plain WebViewFragment.
        // setActiveTab("orders") must then select item 0 and put the orders fragment back.
        tabs.performItemClick(tabs, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof WebViewFragment);
        exec("PageContextManager", "setActiveTab", "tab1", "orders");
        assertEquals(0, drawer.getSelectedNavItemIndex());
        assertEquals(orders, activity.getSupportFragmentManager().findFragmentById(R.id.main));
    }

    @Test
    public void pageDirtyStatusAndNavigationDrawerManagersDriveTheDrawer() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");

        // Once the page is marked dirty, clicking item 3 no longer navigates. It shows the
        // unsaved-changes dialog instead.
        exec("PageDirtyStatusManager", "setPageDirtyStatus", "dirty1", new JSONObject().put("isDirty", true).put("restricted", false));
        assertTrue(PageDirtyStatusManager.getInstance().isDirty());
        android.widget.ListView tabs = (android.widget.ListView) activity.findViewById(R.id.drawerList);
        tabs.performItemClick(tabs, 3, 3);
        assertEquals(activity.getString(R.string.page_dirty_status_double_button_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // getTitle and getBrandingColor answer synchronously with the current route's title and
        // color string.
        assertEquals(result("title1", true, 1, "\"Orders\"", false), exec("NavigationDrawerManager", "getTitle", "title1"));
        assertEquals(result("color1", true, 1, "\"#2E7D32\"", false), exec("NavigationDrawerManager", "getBrandingColor", "color1"));
        assertEquals(result("show1", true, 1, "\"OK\"", false), exec("NavigationDrawerManager", "showNavigationDrawer", "show1"));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening the drawer animates. The test runs one second of looper time, lets computeScroll
        // settle the drag helper, then drains again before checking that the left drawer is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }
}
