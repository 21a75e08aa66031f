package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

import com.welvatia.mobility.networking.HttpClientWrapper;

/**
 * HTTP client whose relative paths resolve against the Cognos service's base address.
 */
public class CognosHttpClient extends HttpClientWrapper
{
    public CognosHttpClient(Uri uri)
    {
        super(uri);
    }
}
