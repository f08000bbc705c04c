/*
 * Gives map-based screens the same network retry and error-dialog handling as
 * BaseDataReceivingActivity, built on BaseMapActivity, but adds no progress dialog of its own.
 * When the network returns after a failed load it reruns loadData, and data exceptions choose
 * between the connection-failure and server-error dialogs.
 */
package com.veltatia.coned.view.base;

import android.os.AsyncTask;

import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.api.IDataReceivingHandler;
import com.veltatia.coned.core.async.SafeAsyncTask;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.exceptions.NetworkException;
import com.veltatia.coned.core.exceptions.ServerResponseException;

/**
 * Specifies base Activity for all map-based activities that receive data from network
 */
public abstract class BaseDataReceivingMapActivity extends BaseMapActivity implements
        IDataReceivingHandler {
    protected SafeAsyncTask<String, ?, ?> asyncTask;

    @Override
    public void handleNetworkAppeared() {
        removeDialog(R.id.connection_failure_dialog);
        removeDialog(R.id.server_error_dialog);
        if (asyncTask != null && AsyncTask.Status.FINISHED == asyncTask.getStatus()
                && asyncTask.getAsyncTaskResult().getError() != null
                && ((ConEdApplication) getApplication()).isNetworkAvailable().get()) {
            loadData();
        }
    }

    public void handleNetworkDisconnectedException() {
        showDialog(R.id.connection_failure_dialog);
    }

    public void handleServerResponseException() {
        showDialog(R.id.server_error_dialog);
    }

    public void handleNetworkDisappeared() {
    }

    /**
     * A NetworkException, or any exception while there is no network, shows the connection-failure
     * dialog; only a ServerResponseException while online shows the server error.
     */
    public void handleDataException(DataException dataException) {
        if ((dataException instanceof NetworkException)
                || !((ConEdApplication) getApplication()).isNetworkAvailable().get()) {
            handleNetworkDisconnectedException();
        } else if (dataException instanceof ServerResponseException) {
            handleServerResponseException();
        }
    }

}
