/*
 * Callback receiving either the config response JSON or an error message.
 */
package com.welvatia.mobility.session;

public interface ISessionCacheHandler {
    void onSuccess(String responseJSON);

    void onFailure(String error);
}
