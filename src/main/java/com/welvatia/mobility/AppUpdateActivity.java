/*
 * Shows a loading mask while a background thread runs the app-code update through AppCodeManager,
 * keeping its network calls off the UI thread. It then starts ApplicationActivity and finishes
 * itself.
 */
package com.welvatia.mobility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvatia.mobility.io.DefaultZipHandler;
import com.welvatia.mobility.ui.views.LoadingMask;

/**
 * An Activity that is used to update the application code that the application is built with. Should be the first
 * Activity that is ran when starting the application.
 */
public class AppUpdateActivity extends Activity {
    //-------------------------------------------------------------------------
    //
    // Methods
    //
    //-------------------------------------------------------------------------
    
    //-------------------------------------
    // Protected
    //-------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final LoadingMask loadingMask = new LoadingMask(this);
        loadingMask.showLoadingMask();

        final Activity activity = this;
        Runnable updateActivityRunnable = new Runnable() {
            @Override
            public void run() {
                // updateAppCode catches exceptions from the download and unzip and switches to
                // embedded or cached code, so an ordinary network failure still reaches the
                // hand-off below.
                AppCodeManager appCodeManager = new AppCodeManager(activity, new DefaultZipHandler());
                appCodeManager.updateAppCode();
                // Hiding the mask and starting the next Activity are UI work, so they are posted
                // back from the worker thread to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingMask.hideLoadingMask();
                        _startApplicationActivity(true);
                    }
                });
            }
        };

        Thread updateActivityThread = new Thread(updateActivityRunnable);
        updateActivityThread.start();
    }

    private void _startApplicationActivity(boolean hasAppCode) {
        Intent intent = new Intent(this, ApplicationActivity.class);
        // This file only passes true. ApplicationActivity.loadWebViewIfNecessary loads the WebView
        // only when this extra is set.
        intent.putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, hasAppCode);
        startActivity(intent);

        // End the current Activity.
        finish();
    }
}
