/*
 * Checks that removing a task while it runs frees its slot in the pool, and that the removed
 * task's result never reaches the listener.
 */
package com.pelderix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskPoolTest {

    @Test
    public void aTaskRemovedWhileRunningFreesItsSlot() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        // The task for id "slow" signals that it has started and then blocks until released; any
        // other id returns at once.
        TaskPool<String, String> pool = new TaskPool<String, String>(id -> () -> {
            if (id.equals("slow")) {
                started.countDown();
                release.await();
            }
            return id;
        });
        // With one slot, "next" can only run if the removal freed the slot held by the
        // still-blocked task.
        pool.setMaxRunningTasks(1);
        TaskPool.TaskListener<String, String> listener = new TaskPool.TaskListener<String, String>() {
            public void onTaskError(String id, Exception e) {}
            public void onTaskFinish(String id, String data) { finished.add(data); }
        };
        pool.addTask("slow", listener);
        started.await();
        pool.removeTask("slow");
        release.countDown();
        pool.addTask("next", listener);
        // Drains the main looper between 10 ms sleeps, for about 3 s at most, until some finish is
        // reported.
        for (int i = 0; i < 300 && finished.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList("next"), finished);
    }
}
