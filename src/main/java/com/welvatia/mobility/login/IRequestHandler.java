package com.welvatia.mobility.login;

/**
 * Completion callbacks of a login, password or customer record request.
 */
public interface IRequestHandler {
    void requestSucceeded();

    /**
     * @param message user readable message, or null when there is none
     */
    void requestFailed(String message);
}
