/*
 * An error with the HTTP status and error code that the client is answered with.
 * ApiExceptionHandler turns it into the response.
 */
package com.ixnorel.debug.web;

public class ApiException extends RuntimeException {

    private final int status;

    private final String code;

    public ApiException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
