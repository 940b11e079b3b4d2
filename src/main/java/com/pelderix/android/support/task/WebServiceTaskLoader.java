package com.pelderix.android.support.task;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs onRequest in the background and wraps its result or exception in a TaskLoaderResult. A
 * finished result is kept and delivered again when the loader is started anew. The arguments
 * Bundle is kept as given, so changes made to it are seen by later requests.
 */
public abstract class WebServiceTaskLoader<T> extends AsyncTaskLoader<TaskLoaderResult> {

    private final Bundle arguments;
    private TaskLoaderResult result;
    private boolean cancelled;

    public WebServiceTaskLoader(Context context, Bundle arguments) {
        super(context);
        this.arguments = arguments;
    }

    protected abstract T onRequest(Bundle args) throws Exception;

    public Bundle getArguments() {
        return arguments;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public TaskLoaderResult loadInBackground() {
        try {
            return new TaskLoaderResult<T>(onRequest(arguments), null);
        } catch (Exception e) {
            return new TaskLoaderResult<T>(null, e);
        }
    }

    @Override
    public void deliverResult(TaskLoaderResult data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        cancelled = false;
        super.onForceLoad();
    }

    @Override
    public void onCanceled(TaskLoaderResult data) {
        cancelled = true;
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }
}
