package com.pelderix.android.support.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A dialog task with a message and one close button, which posts a DialogCloseEvent.
 */
public final class ErrorDialogTask {

    private ErrorDialogTask() {}

    public static Runnable newInstance(int id, Activity activity, String message) {
        return new RetryDialogTask(id, null, activity, null, null, message, null, activity.getString(android.R.string.ok));
    }

    public static Runnable newInstance(Activity activity, String message) {
        return newInstance(0, activity, message);
    }

    public static Runnable newInstance(Fragment fragment, String message) {
        return new RetryDialogTask(0, null, null, fragment, null, message, null,
                fragment.getString(android.R.string.ok));
    }
}
