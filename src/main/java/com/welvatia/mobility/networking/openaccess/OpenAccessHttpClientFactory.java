package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

/**
 * Creates the client that OpenAccessAccount logs in with.
 */
public interface OpenAccessHttpClientFactory
{
    OpenAccessHttpClient create(Uri uri);
}
