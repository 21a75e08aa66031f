package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

import com.welvatia.mobility.networking.HttpClientWrapper;

/**
 * HTTP client whose relative paths resolve against the OpenAccess service's base address.
 */
public class OpenAccessHttpClient extends HttpClientWrapper
{
    public OpenAccessHttpClient(Uri uri)
    {
        super(uri);
    }
}
