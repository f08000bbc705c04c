/*
 * Runs background work while keeping a registry in ConEdApplication: the task adds itself under
 * its activity's class before starting and removes itself when it finishes or is cancelled. A
 * holder can swap the activity through setActivity, which calls hooks that subclasses override,
 * and can read the result through getAsyncTaskResult once the task has finished.
 */
package com.veltatia.coned.core.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.veltatia.coned.core.ConEdApplication;

/**
 * AsyncTask which registers itself with the application while running and can be
 * attached to and detached from an Activity.
 * 
 * @param <Params> Params
 * @param <Progress> Progress
 * @param <Result> Result
 */
public abstract class SafeAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, AsyncTaskResult<Result>> {

    protected Activity activity;
    protected final ConEdApplication application;
    protected AsyncTaskResult<Result> asyncTaskResult;

    public SafeAsyncTask(final Activity activity) {
        this.activity = activity;
        // The activity must be non-null here, since its application is read at once.
        this.application = (ConEdApplication) activity.getApplication();
    }

    protected void onActivityAttached() {

    }

    protected void onActivityDetached() {

    }

    public AsyncTaskResult<Result> getAsyncTaskResult() {
        return getStatus() == Status.FINISHED ? asyncTaskResult : null;
    }

    @Override
    protected void onPreExecute() {
        application.addTask(activity.getClass(), this);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Result> result) {
        asyncTaskResult = result;
        application.removeTask(this);
    }

    @Override
    protected void onCancelled() {
        application.removeTask(this);
    }

    public void setActivity(final Activity activity) {
        if (activity == null) {
            // The hook runs before the field is cleared so a subclass can still reach the old
            // activity; on attach it runs after the new one is set.
            onActivityDetached();
            this.activity = null;
        } else {
            this.activity = activity;
            onActivityAttached();
        }
    }
}
