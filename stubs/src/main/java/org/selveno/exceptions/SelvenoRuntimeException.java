// Stand-in for the CMS platform, which can't be had here: its unchecked exception.
package org.selveno.exceptions;

public class SelvenoRuntimeException extends RuntimeException {

    public SelvenoRuntimeException(Throwable cause) {
        super(cause);
    }
}
