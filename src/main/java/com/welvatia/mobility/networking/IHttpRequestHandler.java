package com.welvatia.mobility.networking;

/**
 * Callbacks of a request made through {@link IHttpClient}.
 */
public interface IHttpRequestHandler {
    void onSuccess(String stringObject);

    void onFailure(Exception exception);
}
