package com.veltatia.coned.core.async;

import android.app.Activity;

/**
 * {@link SafeAsyncTask} which shows one common dialog (inside activity) while running and
 * removes it when finished, when cancelled or when the activity is detached.
 *
 * @param <Params> Params
 * @param <Progress> Progress
 * @param <Result> Result
 */
public abstract class DialogSafeAsyncTask<Params, Progress, Result>
        extends SafeAsyncTask<Params, Progress, Result> {

    protected final int dialogId;

    public DialogSafeAsyncTask(final int dialogId, final Activity activity) {
        super(activity);
        this.dialogId = dialogId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showDialog(dialogId);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Result> result) {
        super.onPostExecute(result);
        // The task may finish while detached, after setActivity(null) has already removed the
        // dialog and cleared the activity.
        if (activity != null) {
            activity.removeDialog(dialogId);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (activity != null) {
            activity.removeDialog(dialogId);
        }
    }

    /**
     * Reattaching shows the dialog again on the new activity, so it stays up across a detach and
     * attach.
     */
    @Override
    protected void onActivityAttached() {
        activity.showDialog(dialogId);
    }

    @Override
    protected void onActivityDetached() {
        activity.removeDialog(dialogId);
    }

}
