/*
 * Builds the launcher login activity on a fresh install. It checks the application class, the app
 * name and title, and that the container first shows the customer-ID screen with an empty field
 * and a layered background.
 */
package com.welvatia.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.CustomerChangeLoginFragment;
import com.welvatia.mobility.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The manifest's application launches the app, and a fresh install opens on the customer-ID
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallStartsOnTheBrandedCustomerIdScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idles so the fragment transaction posted during setup has run before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MainApplication.getInstance() instanceof HybridApplication);
        // The app name is fixed. The title comes from the app_name string resource.
        assertEquals("mobility", MobileToolsApplication.getAppName());
        assertEquals(activity.getString(R.string.app_name), MobileToolsApplication.getAppTitle());

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof CustomerChangeLoginFragment);
        EditText customerIdField = (EditText) shown.getView().findViewById(R.id.customerIdField);
        // A fresh install has no stored customer ID to prefill.
        assertEquals("", customerIdField.getText().toString());
        // The LayerDrawable background is what the test name calls branded.
        assertTrue(shown.getView().getBackground() instanceof LayerDrawable);
    }
}
