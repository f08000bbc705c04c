package com.veltatia.coned.core.exceptions;

/**
 * Base of the checked errors raised while loading data; the screens tell its subclasses apart to
 * pick the error dialog.
 */
public class DataException extends Exception {

    private static final long serialVersionUID = -1840256338870214469L;

    public DataException(final String message) {
        super(message);
    }

    public DataException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
