package com.welvatia.mobility;

import android.content.Intent;

import com.welvatia.mobility.application.MainApplication;

/**
 *
 *
 * Application class for Hybrid.
 * extends {@link com.welvatia.mobility.application.MainApplication}.
 *
 */
public class HybridApplication extends MainApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        MobileToolsApplication.launch(this, getString(R.string.app_name));
        getUserAccount().setAutoDetect(true);
        MobileToolsApplication.setRememberMeConfig(true, false);
        MobileToolsApplication.setAnalyticsEnabled(true);
    }

    @Override
    public Intent getLoginCompleteIntent()
    {
        Intent loginCompleteIntent;

        // With embedded app code the update check is skipped. The activity is started directly,
        // flagged with the HasAppCode extra.
        if (MobileToolsApplication.isUseEmbeddedAppCode())
        {
            // * * * * *
            //  We're embedding the app code in this application
            //  So, move directly into the app.
            // * * * * *
            loginCompleteIntent = new Intent(this, ApplicationActivity.class);
            loginCompleteIntent.putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, Boolean.TRUE);
        }
        else
        {
            // * * * * *
            //  Proceed to the update activity to check for app updates.
            // * * * * *
            loginCompleteIntent = new Intent(this, AppUpdateActivity.class);
        }

        return loginCompleteIntent;
    }

    @Override
    public String getAppTitle()
    {
        // This is the title passed to MobileToolsApplication.launch, and it is null until launch
        // has run.
        return MobileToolsApplication.getAppTitle();
    }
}
