package com.pelderix.android.service;

import android.os.AsyncTask;
import android.os.Build;

import com.pelderix.android.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Tasks are keyed by id and run on AsyncTask, at most maxRunningTasks at once, in insertion order.
 * Adding an id that is already queued or running attaches the listener to that run instead of
 * starting another.
 */
public class TaskPool<ID_TYPE, RESULT> {

    private static final String LOG_TAG = "TaskPool";

    private final LinkedHashMap<ID_TYPE, TaskRunner<ID_TYPE, RESULT>> tasks = new LinkedHashMap<ID_TYPE, TaskRunner<ID_TYPE, RESULT>>();
    private final TaskCallbacks<ID_TYPE, RESULT> callbacks;
    private int runningTasks = 0;

    private int maxRunningTasks = 3;
    private boolean skipErrorStateTasks = false;

    private TaskListener<ID_TYPE, RESULT> allTasksListener;

    public TaskPool(TaskCallbacks<ID_TYPE, RESULT> callbacks) {
        this.callbacks = callbacks;
    }

    public void setMaxRunningTasks(int maxRunningTasks) {
        // Clamped to at least 1 so pending tasks can always start.
        this.maxRunningTasks = Math.max(1, maxRunningTasks);
    }

    public void setSkipErrorStateTasks(boolean skipErrorStateTasks) {
        this.skipErrorStateTasks = skipErrorStateTasks;
    }

    public void setAllTasksListener(TaskListener<ID_TYPE, RESULT> allTasksListener) {
        this.allTasksListener = allTasksListener;
    }

    public void addTask(ID_TYPE taskId) {
        addTask(taskId, null);
    }

    public void addTask(ID_TYPE taskId, TaskListener<ID_TYPE, RESULT> listener) {
        TaskRunner<ID_TYPE, RESULT> task;
        synchronized (tasks) {
            task = tasks.get(taskId);
            if (task == null) {
                task = new TaskRunner<ID_TYPE, RESULT>(taskId, this);
                tasks.put(taskId, task);
            } else if (task.isError()) {
                if (skipErrorStateTasks) {
                    return;
                } else {
                    throw new IllegalStateException("Cannot add listener to Task[" + taskId + "] that in error state");
                }
            }
        }

        // A null listener is allowed only when allTasksListener is set; otherwise no one would
        // receive the result.
        if (listener != null) {
            task.addListener(listener);
        } else if (allTasksListener == null) {
            throw new IllegalArgumentException("You must set allTasksListener or pass valid listener");
        }

        // At most one pending task starts per add. The rest start one by one as running tasks
        // finish.
        if (runningTasks < maxRunningTasks) {
            runNextTask();
        }
    }

    public void removeTask(ID_TYPE taskId) {
        synchronized (tasks) {
            TaskRunner<ID_TYPE, RESULT> task = tasks.remove(taskId);
            if (task != null && AsyncTask.Status.RUNNING.equals(task.getStatus())) {
                task.cancel(true);
            }
        }
    }

    public void removeListener(ID_TYPE taskId, TaskListener<ID_TYPE, RESULT> listener) {
        synchronized (tasks) {
            TaskRunner<ID_TYPE, RESULT> task = tasks.get(taskId);
            if (task != null) {
                task.removeListener(listener);
                // allTasksListener does not count here. Once the last own listener leaves, the
                // task is dropped and, if running, cancelled.
                if (!task.hasListeners()) {
                    tasks.remove(taskId);
                    if (AsyncTask.Status.RUNNING.equals(task.getStatus())) {
                        task.cancel(true);
                    }
                }
            }
        }
    }

    /**
     * Removing the entry means a later addTask with the same id creates a fresh run.
     */
    private void onTaskFinished(ID_TYPE taskId) {
        --runningTasks;
        synchronized (tasks) {
            tasks.remove(taskId);
        }
        runNextTask();
    }

    /**
     * Takes the first PENDING task in insertion order, skipping running and finished ones.
     */
    private void runNextTask() {
        TaskRunner<ID_TYPE, RESULT> task = null;
        synchronized (tasks) {
            for (TaskRunner<ID_TYPE, RESULT> taskItem : tasks.values()) {
                if (AsyncTask.Status.PENDING.equals(taskItem.getStatus())) {
                    task = taskItem;
                    break;
                }
            }
        }
        if (task != null) {
            ++runningTasks;
            // Since Honeycomb execute() runs tasks one at a time; the pool's own limit applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            } else {
                task.execute(0);
            }
        }
    }

    public static interface Task<RESULT> {
        RESULT execute() throws Exception;
    }

    public static interface TaskCallbacks<ID_TYPE, RESULT> {
        Task<RESULT> onCreateTask(ID_TYPE taskId);
    }

    public static interface TaskListener<ID_TYPE, RESULT> {
        void onTaskError(ID_TYPE taskId, Exception e);
        void onTaskFinish(ID_TYPE taskId, RESULT data);
    }

    private class TaskRunner<ID_TYPE, RESULT> extends AsyncTask<Integer, Integer, RESULT> {
        private final ArrayList<TaskListener<ID_TYPE, RESULT>> listeners = new ArrayList<TaskListener<ID_TYPE, RESULT>>(3);

        private final TaskPool<ID_TYPE, RESULT> pool;
        private final ID_TYPE id;
        private Task<RESULT> task;

        private Exception error;
        private RESULT data;

        public TaskRunner(ID_TYPE id, TaskPool<ID_TYPE, RESULT> pool) {
            this.id = id;
            this.pool = pool;
        }

        public boolean isError() {
            return error != null;
        }

        @Override
        protected void onPreExecute() {
            // The task is created through the callbacks on the calling thread just before the
            // background run, and any earlier error is cleared.
            task = pool.callbacks.onCreateTask(id);
            error = null;
        }

        @Override
        protected RESULT doInBackground(Integer... params) {
            RESULT data = null;
            try {
                data = task.execute();
            } catch (Exception e) {
                error = e;
            }
            return data;
        }

        @Override
        protected void onPostExecute(RESULT data) {
            // The slot is freed and the next pending task started before listeners are notified.
            // The result is stored before any notification.
            pool.onTaskFinished(id);
            this.data = data;
            // A cancelled run notifies nobody, not even allTasksListener.
            if (!isCancelled()) {
                if (pool.allTasksListener != null) {
                    notifyListener(pool.allTasksListener);
                }
                TaskListener<ID_TYPE, RESULT> listener;
                for (int i=0; listeners.size()>i; ++i) {
                    listener = listeners.get(i);
                    if (listener != null) {
                        notifyListener(listener);
                        // The slot is cleared so each listener is notified at most once.
                        listeners.set(i, null);
                    }
                }
            }
        }

        @Override
        protected void onCancelled(RESULT data) {
            // A cancelled run is already out of the pool; only its slot is freed for the next task.
            --pool.runningTasks;
            pool.runNextTask();
        }

        public void addListener(TaskListener<ID_TYPE, RESULT> listener) {
            // A listener added after the run finished is notified at once with the stored result
            // or error. Duplicates are ignored, and listeners added after cancellation are
            // dropped.
            if (AsyncTask.Status.FINISHED.equals(getStatus())) {
                notifyListener(listener);
            } else {
                if (!isCancelled() && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(TaskListener<ID_TYPE, RESULT> listener) {
            int index = listeners.indexOf(listener);
            if (index != -1) {
                // The slot is cleared rather than removed so indexes stay stable
                listeners.set(index, null);
            }
        }

        public boolean hasListeners() {
            for (int i=0; listeners.size()>i; ++i) {
                if (listeners.get(i) != null) {
                    return true;
                }
            }
            return false;
        }

        private void notifyListener(TaskListener<ID_TYPE, RESULT> listener) {
            try {
                if (error == null) {
                    listener.onTaskFinish(id, data);
                } else {
                    listener.onTaskError(id, error);
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Error during invocation listener for task: " + id);
            }
        }
    }
}
