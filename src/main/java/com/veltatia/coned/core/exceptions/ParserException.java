package com.veltatia.coned.core.exceptions;

/**
 * The server answered with data that could not be parsed.
 */
public class ParserException extends ServerResponseException {

    private static final long serialVersionUID = 2218842066380815430L;

    public ParserException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
