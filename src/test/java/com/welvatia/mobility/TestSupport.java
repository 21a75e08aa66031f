package com.welvatia.mobility;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.plugin.Mailer;
import com.welvatia.mobility.plugin.PageDirtyStatusManager;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

/**
 * Starts the stand-in server with the app pointed at it, and waits for what the app does on the
 * main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric keeps the app's static state from one test to the next; a started app has none.
     */
    public static StandInServer startServer() throws Exception {
        HttpClientWrapper.setSharedClient(null);
        PageDirtyStatusManager.setSharedPageDirtyStatusManager(null);
        ReflectionHelpers.setStaticField(Mailer.class, "_sharedMailer", null);
        StandInServer server = new StandInServer();
        MobileToolsApplication.setProvisioningBaseUrl(server.provisioningUrl());
        AndroidKeyStoreProvider.install();
        return server;
    }

    /** How many requests the server has had whose "METHOD path" matches the regular expression. */
    public static int requestsMatching(StandInServer server, String regex) {
        int count = 0;
        for (String request : server.requests()) {
            count += request.matches(regex) ? 1 : 0;
        }
        return count;
    }

    /**
     * Runs the main looper, its clock moving on with the real one, until the condition holds; for
     * ten seconds at most.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static Fragment shownFragment(FragmentActivity activity, int containerId) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** True once the image view shows a bitmap. */
    public static boolean showsBitmap(View imageView) {
        Drawable drawable = ((ImageView) imageView).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
