package com.ixdarex.android.core.response;

/** A failed call, told by its message (a Throwable's message, or the HTTP status message). */
public class BaseError {

    private final String message;

    public BaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
