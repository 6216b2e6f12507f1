package com.brivilio.lib.request;

/**
 * What failed in a request: no connection, an HTTP error status or a reply that is not JSON.
 */
public class HttpRequestError {
    private final String mAction;
    private final String mMessage;

    public HttpRequestError(String action, String message) {
        mAction = action;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "HttpRequestError{" + mAction + ": " + mMessage + "}";
    }
}
