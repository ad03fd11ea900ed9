package org.selveno.modules.marketingfactory.admin;

import java.io.IOException;

/**
 * The context server answered with an HTTP error status.
 */
public class ContextServerHttpException extends IOException {

    private final int statusCode;

    public ContextServerHttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
