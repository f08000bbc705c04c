package com.veltatia.coned.core.async;

/**
 * Outcome of a {@link SafeAsyncTask}: either its result or the error that stopped it.
 *
 * @param <T> result type
 */
public class AsyncTaskResult<T> {

    private T result;
    private Exception error;

    public AsyncTaskResult(final T result) {
        this.result = result;
    }

    public AsyncTaskResult(final Exception error) {
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    /**
     * Null when the task succeeded.
     */
    public Exception getError() {
        return error;
    }
}
