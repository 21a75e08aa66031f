/*
 * Plugs Cognos into the login-provider scheme: a customer record qualifies when it carries a URL
 * under the Cognos key, and login parses that URL and passes the credentials to the shared Cognos
 * account.
 */
package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

import com.welvatia.mobility.login.AbstractBaseLoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;

/**
 * ILoginProvider implementation for Cognos.
 */
public class CognosLoginProvider extends AbstractBaseLoginProvider
{
    @Override
    public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler completionHandler)
    {
        Uri cognosUrl = Uri.parse(customerRecord.getUrl(Cognos.COGNOS_KEY));
        Cognos.getAccount().login(username, password, cognosUrl, completionHandler);
    }

    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord)
    {
        // UserAccount's auto-detection tries this provider last, after the other four.
        return customerRecord.containsUrl(Cognos.COGNOS_KEY);
    }
}
