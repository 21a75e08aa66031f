package com.welvatia.mobility.exceptions;

/**
 * Thrown if the session state provided by the server is not supported by this application
 */
public class InvalidSessionStateFoundException extends Exception {

    public InvalidSessionStateFoundException(String message) {
        // getMessage() is this fixed prefix, two spaces, then the caller's message.
        super("Session state provided by the server did match with supported platforms of this application.  " + message);
    }
}
