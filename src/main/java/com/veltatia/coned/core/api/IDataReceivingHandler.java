package com.veltatia.coned.core.api;

import com.veltatia.coned.core.exceptions.DataException;

/**
 * Interface to handle data loading and receiving
 * 
 */
public interface IDataReceivingHandler {

    /**
     * Handles all data exceptions
     * 
     * @param e Exception object that has occurred
     */
    public void handleDataException(final DataException e);

    /**
     * Handles Network disconnectivity exceptions
     */
    public void handleNetworkDisconnectedException();

    /**
     * Handles server response exceptions
     */
    public void handleServerResponseException();

    /**
     * Loads main data
     */
    public void loadData();
}
