package com.veltatia.coned.core.exceptions;

/**
 * Data could not be loaded because there is no network connection.
 */
public class NetworkException extends DataException {

    private static final long serialVersionUID = 6418330457102295736L;

    public NetworkException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
