package com.veltatia.coned.core.parser;

import com.veltatia.coned.core.exceptions.ParserException;
import com.veltatia.coned.model.Login;
import com.veltatia.coned.model.SessionStatus;

/**
 * Interface for parsers of the backend's answers.
 */
public interface IParser {

    /**
     * Binds the answer to an instance of the given class.
     */
    <T> T getResponseEntity(final String response, final Class<T> clazz) throws ParserException;

    Login getLoginResponse(final String response) throws ParserException;

    SessionStatus parseStatusResponse(final String response) throws ParserException;

    /**
     * Reads the configuration document, stores it in the preferences and tells the open screens
     * whether maintenance or a version-control item applies.
     */
    void parseUrls(final String response) throws ParserException;
}
