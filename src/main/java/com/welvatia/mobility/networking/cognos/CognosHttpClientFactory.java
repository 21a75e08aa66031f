package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

/**
 * Creates the client that CognosAccount logs in with.
 */
public interface CognosHttpClientFactory
{
    CognosHttpClient create(Uri uri);
}
