/*
 * Lazily builds a single shared CognosAccount whose factory turns a base URL into a new
 * CognosHttpClient; getAccount is synchronized so concurrent first calls cannot create two
 * accounts.
 */
package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

/**
 * This encapsulates basic Cognos services
 */
public class Cognos
{
    public static final String COGNOS_KEY = "Cognos";

    private static CognosAccount _account = null;

    /**
     * The account
     *
     * @return A CognosAccount
     */
    public static synchronized CognosAccount getAccount()
    {
        if (_account == null)
        {
            _account = new CognosAccount(new CognosHttpClientFactory()
            {
                @Override
                public CognosHttpClient create(Uri url)
                {
                    // A fresh client is made on each call, and CognosAccount.login calls create
                    // once per login attempt.
                    return new CognosHttpClient(url);
                }
            });
        }
        return _account;
    }

    protected Cognos()
    {
    }
}
