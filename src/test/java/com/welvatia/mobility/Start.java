package com.welvatia.mobility;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.login.LoginTestBase;
import com.welvatia.mobility.login.UsernameLoginFragment;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The start command (README): starts the stand-in server, points the app's provisioning setting at
 * it, and runs the app under Robolectric, which stands in for the device, from the launcher
 * activity: writes the customer-ID screen to target/, then logs in and writes the main screen with
 * its drawer open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = TestSupport.startServer();
        System.out.println("start: stand-in server at " + server.baseUrl());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(login, "target/start-customer-id.png");

        // Customer acme, user alice (stubs/server/standin/data.json); a returning user, so that the
        // analytics opt-in is not asked for.
        LoginTestBase.markReturningUser("alice");
        LoginTestBase.submitCustomerId(login, "acme");
        TestSupport.waitUntil("the username screen", () -> LoginTestBase.shown(login) instanceof UsernameLoginFragment);
        LoginTestBase.logIn((UsernameLoginFragment) LoginTestBase.shown(login), "alice", "secret1");
        Intent update = LoginTestBase.waitForStartedActivity(login);
        final AppUpdateActivity updater = Robolectric.buildActivity(AppUpdateActivity.class, update).setup().get();
        TestSupport.waitUntil("the app code update", () -> shadowOf(updater).peekNextStartedActivity() != null);
        final ApplicationActivity main = Robolectric.buildActivity(ApplicationActivity.class,
                shadowOf(updater).getNextStartedActivity()).setup().visible().get();

        // Robolectric's WebView loads no page: report the index page as loaded to the view's own
        // client, as the browser would; the app then injects cordova.js and hides the loading mask.
        WebView webView = (WebView) MobileToolsApplication.getSharedCordovaWebView().getView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'file:///android_asset/www/cordova.js'"));
        assertNull(ReflectionHelpers.getField(main, "loadingMask"));
        final ListView tabs = (ListView) main.findViewById(R.id.drawerList);
        TestSupport.waitUntil("the company logo and the first tab's icon", () -> TestSupport.showsBitmap(main.findViewById(R.id.companyLogo))
                && TestSupport.showsBitmap(tabs.getChildAt(0).findViewById(R.id.icon)));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(main, "target/start-main-screen.png");
    }

    private static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: wrote " + path);
    }
}
