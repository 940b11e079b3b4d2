package com.pelderix.android.support.task;

/**
 * The outcome of a WebServiceTaskLoader: the data on success, or the error that ended the request.
 */
public class TaskLoaderResult<T> {

    private final T data;
    private final Exception error;

    public TaskLoaderResult(T data, Exception error) {
        this.data = data;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }

    public String getErrorMessage() {
        return error == null ? null : error.getMessage();
    }
}
