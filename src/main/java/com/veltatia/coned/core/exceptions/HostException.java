package com.veltatia.coned.core.exceptions;

/**
 * The server address is not a valid URL.
 */
public class HostException extends ServerResponseException {

    private static final long serialVersionUID = -7754390622906433193L;

    public HostException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
