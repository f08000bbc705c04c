package com.veltatia.coned.core.exceptions;

/**
 * The server could not be reached or its answer could not be read.
 */
public class ServerResponseException extends DataException {

    private static final long serialVersionUID = -3095762116448803257L;

    public ServerResponseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
