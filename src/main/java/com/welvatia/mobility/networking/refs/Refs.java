/*
 * Holds the single lazily created RefsAccount and builds a new RefsHttpClient on each getClient
 * call from the REFS URL in the signed-in user's customer record.
 */
package com.welvatia.mobility.networking.refs;

import android.net.Uri;

import com.welvatia.mobility.application.MainApplication;

public class Refs {
    public static final String REFS_KEY = "refs";

    protected Refs() {
    }

    private static RefsAccount account = null;

    public static RefsAccount getAccount() {
        if (account == null) {
            account = new RefsAccount();
        }

        return account;
    }

    public static RefsHttpClient getClient() {
        // A current user account with a customer record is required. The URL is read again on
        // every call, so each new client reflects the record as it stands.
        Uri uri = Uri.parse(MainApplication.getInstance().getUserAccount().getCustomerRecord().getUrl(REFS_KEY));
        return new RefsHttpClient(uri);
    }
}
