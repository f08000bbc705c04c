package com.veltatia.coned.core.api;

/**
 * Interface to handle network state changes
 *
 */
public interface IConnectivityHandler {

    /**
     * Handles network appearance
     */
    public void handleNetworkAppeared();

    /**
     * Handles network disappearance
     */
    public void handleNetworkDisappeared();

}
