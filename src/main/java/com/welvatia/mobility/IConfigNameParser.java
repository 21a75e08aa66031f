package com.welvatia.mobility;

import android.app.Application;

/**
 * Finds the application's name in its configuration.
 */
public interface IConfigNameParser
{
    String parseAppName(Application application);
}
