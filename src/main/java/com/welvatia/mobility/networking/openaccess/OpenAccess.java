/*
 * Lazily creates one shared OpenAccessAccount whose factory builds a plain OpenAccessHttpClient
 * for each base Uri. getAccount is synchronized, so concurrent first calls still create only one
 * account.
 */
package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

public class OpenAccess {
    public static final String OPENACCESS_KEY = "OpenAccess";

    protected OpenAccess() {

    }

    /**
     * Null until the first getAccount call, then kept for the life of the process.
     */
    private static OpenAccessAccount _account = null;

    public static synchronized OpenAccessAccount getAccount() {
        if (_account == null) {
            _account = new OpenAccessAccount(
                    new OpenAccessHttpClientFactory() {
                        @Override
                        public OpenAccessHttpClient create(Uri uri) {
                            return new OpenAccessHttpClient(uri);
                        }
                    });
        }
        return _account;
    }
}
