/*
 * Checks the shared Cordova view that ApplicationActivity publishes through
 * MobileToolsApplication. The first test follows it from plug-in registration through the first
 * page load, the cordova.js injection and hash navigation. The second feeds a permission result
 * and the pause, resume and destroy steps through a separately built activity, and expects both
 * the shared view and the PageDirtyStatusManager instance to be cleared after destroy.
 */
package com.welvatia.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.plugin.PageDirtyStatusManager;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * ApplicationActivity hosts the shared Cordova view with the plug-ins of config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostTest extends LoginTestBase {

    @Test
    public void sharedViewLoadsTheIndexPageThenInjectsCordovaAndFollowsTheLifecycle() throws Exception {
        ApplicationActivity activity = enterApplication("acme", "alice", "secret1");
        CordovaWebViewImpl cordovaView = (CordovaWebViewImpl) MobileToolsApplication.getSharedCordovaWebView();
        WebView webView = (WebView) cordovaView.getView();

        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        // The config.xml under test declares eight plug-ins, and each service name must resolve to
        // an instance of exactly the class listed for it.
        assertEquals(8, config.getPluginEntries().size());
        for (PluginEntry entry : config.getPluginEntries()) {
            assertEquals(entry.pluginClass, cordovaView.getPlugin(entry.service).getClass().getName());
        }
        assertEquals(AppCodeManager.getUrlForIndexPage(activity), shadowOf(webView).getLastLoadedUrl());
        // The active route is already the first tab's, orders, for this user.
        assertEquals("orders", MobileToolsApplication.getActiveRoute());
        // The loading mask stays until the page reports that it has finished.
        assertNotNull(ReflectionHelpers.getField(activity, "loadingMask"));

        // Robolectric does not load pages, so the finish event is fired by hand through the view's
        // client.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // The injection arrives as a javascript: URL whose text holds the quoted asset path of
        // cordova.js.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'file:///android_asset/www/cordova.js'"));
        assertNull(ReflectionHelpers.getField(activity, "loadingMask"));

        MobileToolsApplication.navigateToRoute("stock");
        // Navigation sets window.location.hash through a javascript: URL instead of loading a new
        // page.
        assertEquals("javascript:(function() { window.location.hash = 'stock'; }());", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pauseResumeDestroyAndPermissionResultsReachTheViewAndThePlugins() throws Exception {
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class,
                enterApplication("acme", "alice", "secret1").getIntent()).setup();
        ApplicationActivity activity = controller.get();
        WebView webView = (WebView) MobileToolsApplication.getSharedCordovaWebView().getView();

        final int[] received = new int[2];
        // A bare plug-in records the request code and the first grant result it receives.
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                received[0] = requestCode;
                received[1] = grantResults[0];
            }
        };
        activity.requestPermission(plugin, 42, Manifest.permission.CAMERA);
        // The code the activity actually passed to Android is read back and fed into
        // onRequestPermissionsResult; the plug-in must still see its own 42.
        int mappedRequestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(mappedRequestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(42, received[0]);
        assertEquals(PackageManager.PERMISSION_GRANTED, received[1]);

        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertNotNull(PageDirtyStatusManager.getInstance());
        // Destroy is reached through pause and stop, the order Android itself uses.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(PageDirtyStatusManager.getInstance());
        assertNull(MobileToolsApplication.getSharedCordovaWebView());
    }
}
