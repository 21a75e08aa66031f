package com.welvatia.mobility.networking.refs;

/**
 * Called when one of the requests that follow a Refs login has finished.
 */
public interface IRefsMetaDataCompletionHandler {
    /**
     * @param t the failure, or null when the request succeeded
     */
    void onComplete(Throwable t);
}
