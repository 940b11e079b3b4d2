package com.pelderix.android.support.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pelderix.android.support.event.DialogCloseEvent;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;

/**
 * Shows a dialog for an activity or a fragment when run. The positive button posts a
 * DialogRetryEvent with the dialog's id and arguments; the negative button and cancelling post a
 * DialogCloseEvent. A dialog without a positive button is a plain error message.
 */
public class RetryDialogTask implements Runnable {

    private final int id;
    private final Bundle args;
    private final Activity activity;
    private final Fragment fragment;
    private final String title;
    private final String message;
    private final String positiveButton;
    private final String negativeButton;

    RetryDialogTask(int id, Bundle args, Activity activity, Fragment fragment, String title, String message,
                    String positiveButton, String negativeButton) {
        this.id = id;
        this.args = args;
        this.activity = activity;
        this.fragment = fragment;
        this.title = title;
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    public static Runnable newInstance(int id, Activity activity, String message) {
        return newInstance(id, null, activity, null, message, activity.getString(android.R.string.ok),
                activity.getString(android.R.string.cancel));
    }

    public static Runnable newInstance(int id, Activity activity, String title, String message, String positiveButton,
                                       String negativeButton) {
        return newInstance(id, null, activity, title, message, positiveButton, negativeButton);
    }

    public static Runnable newInstance(int id, Bundle args, Activity activity, String title, String message,
                                       String positiveButton, String negativeButton) {
        return new RetryDialogTask(id, args, activity, null, title, message, positiveButton, negativeButton);
    }

    public static Runnable newInstance(int id, Bundle args, Fragment fragment, String title, String message,
                                       String positiveButton, String negativeButton) {
        return new RetryDialogTask(id, args, null, fragment, title, message, positiveButton, negativeButton);
    }

    @Override
    public void run() {
        FragmentManager manager;
        if (fragment != null) {
            manager = fragment.isAdded() ? fragment.getFragmentManager() : null;
        } else {
            manager = activity.isFinishing() ? null : ((FragmentActivity) activity).getSupportFragmentManager();
        }
        if (manager == null) {
            return;
        }
        TaskDialogFragment dialog = new TaskDialogFragment();
        dialog.task = this;
        dialog.show(manager, "TaskDialog" + id);
    }

    public static class TaskDialogFragment extends DialogFragment {

        private RetryDialogTask task;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (task == null) {
                // Recreated by the system without its task: nothing to show.
                setShowsDialog(false);
                dismiss();
                return super.onCreateDialog(savedInstanceState);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(task.message);
            if (task.title != null) {
                builder.setTitle(task.title);
            }
            if (task.positiveButton != null) {
                builder.setPositiveButton(task.positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getInstance().post(new DialogRetryEvent(task.id, task.args, task.owner()));
                    }
                });
            }
            builder.setNegativeButton(task.negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    postClose();
                }
            });
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            postClose();
        }

        private void postClose() {
            if (task != null) {
                EventBus.getInstance().post(new DialogCloseEvent(task.id, task.owner()));
            }
        }
    }

    private Object owner() {
        return fragment != null ? fragment : activity;
    }
}
