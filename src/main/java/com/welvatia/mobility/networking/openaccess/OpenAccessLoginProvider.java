/*
 * Connects the OpenAccess login to the provider framework. A customer record qualifies only if it
 * holds a URL under the OpenAccess key, and login parses that URL and hands it to the shared
 * account.
 */
package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

import com.welvatia.mobility.login.AbstractBaseLoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;

public class OpenAccessLoginProvider extends AbstractBaseLoginProvider {

    @Override
    public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler handler) {
        // The URL is read with the same key that isValidCustomerRecord checks, so a record that
        // passes that check supplies the base Uri.
        Uri uri = Uri.parse(customerRecord.getUrl(OpenAccess.OPENACCESS_KEY));
        OpenAccess.getAccount().login(username, password, uri, handler);
    }

    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord) {
        return customerRecord.containsUrl(OpenAccess.OPENACCESS_KEY);
    }
}
