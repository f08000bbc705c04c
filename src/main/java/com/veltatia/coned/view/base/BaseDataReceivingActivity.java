/*
 * Adds shared data-loading behaviour on top of BaseActivity. The subclass's asyncTask is cancelled
 * from a progress dialog on Back, and it is rerun through loadData when the network comes back
 * after a failed load. Data exceptions are mapped to the connection-failure or server-error
 * dialogs that BaseActivity builds.
 */
package com.veltatia.coned.view.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.api.IDataReceivingHandler;
import com.veltatia.coned.core.async.SafeAsyncTask;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.exceptions.NetworkException;
import com.veltatia.coned.core.exceptions.ServerResponseException;

/**
 * Base activity with data receiving specific functionality
 */
public abstract class BaseDataReceivingActivity extends BaseActivity implements
        IDataReceivingHandler {

    /**
     * Set by subclasses to the current loading task; it may be null, and each use here checks for
     * that.
     */
    protected SafeAsyncTask<String, ?, ?> asyncTask;

    @Override
    public void handleNetworkAppeared() {
        // Removes both error dialogs, dismissing any that are open, before deciding on a retry.
        removeDialog(R.id.connection_failure_dialog);
        removeDialog(R.id.server_error_dialog);
        // Retries only after a finished task that recorded an error while the network is reported
        // available; a still-running or error-free task is left alone.
        if (asyncTask != null && AsyncTask.Status.FINISHED == asyncTask.getStatus()
                && asyncTask.getAsyncTaskResult().getError() != null
                && ((ConEdApplication) getApplication()).isNetworkAvailable().get()) {
            loadData();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
        case R.id.progress_dialog:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_dialog_body));
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result;
                    switch (keyCode) {
                    // Back cancels the task and removes the dialog, then falls through so the key
                    // is consumed; the dialog is otherwise not cancelable.
                    case KeyEvent.KEYCODE_BACK:
                        if (asyncTask != null) {
                            asyncTask.cancel(true);
                        }
                        removeDialog(R.id.progress_dialog);
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                    default:
                        result = false;
                    }
                    return result;
                }
            });
            result = dialog;
            break;
        default:
            result = super.onCreateDialog(id);
        }
        return result;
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
     * Lost network takes priority over the exception type. A NetworkException, or any
     * DataException while offline, shows the connection-failure dialog. A ServerResponseException
     * while online shows the server error, and other types show nothing.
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
