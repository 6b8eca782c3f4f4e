/*
 * Unchecked exception that records an HTTP status code and only exposes whether that code equals
 * 401.
 */
package com.rentavel.lib.utils;

public class HttpRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private static final int STATUS_CODE_401 = 401;

    private int mStatusCode;

    public HttpRuntimeException(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean is401Unauthorized() {
        return (mStatusCode == STATUS_CODE_401);
    }
}
