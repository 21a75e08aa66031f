package com.welvatia.mobility.networking.jda;

import android.net.Uri;

import com.welvatia.mobility.networking.HttpClientWrapper;

/**
 * HTTP client whose relative paths resolve against the Jda service's base address.
 */
public class JdaHttpClient extends HttpClientWrapper
{
    public JdaHttpClient(Uri uri)
    {
        super(uri);
    }
}
