/*
 * Keeps one pending Runnable per task name and posts it to the main looper for the task's due
 * time. When a Runnable fires, it checks under the scheduler's lock that it is still the map's
 * entry for its name. Only then does it remove that entry and call the callback. A task that was
 * replaced or cancelled therefore fires nothing, even though its Runnable stays posted.
 */
package cn.norrovia.utils.scheduler.core;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.utils.scheduler.task.ScheduledTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs named one-shot tasks at their time on the main thread; a task scheduled under a pending
 * name replaces it.
 */
public class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();

    /**
     * Maps each name to its latest posted Runnable; an entry lives only until that Runnable fires
     * or the name is cancelled.
     */
    private final Map<String, Runnable> tasks = new HashMap<>();

    public static TaskScheduler getInstance() {
        return instance;
    }

    public synchronized void schedule(final ScheduledTask task) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (TaskScheduler.this) {
                    if (tasks.get(task.getName()) != this) {
                        return;
                    }
                    tasks.remove(task.getName());
                }
                // The callback runs after the lock is released, so other threads are not held up
                // while it runs.
                task.getCallback().onTrigger(task);
            }
        };
        tasks.put(task.getName(), runnable);
        // A due time already past gives a negative delay, which is clamped to 0 so the task runs
        // on the next pass of the looper.
        new Handler(Looper.getMainLooper()).postDelayed(runnable,
                Math.max(0, task.getTime().getTime() - System.currentTimeMillis()));
    }

    /** A cancelled task stays posted but does nothing when its time comes. */
    public synchronized void cancel(String name) {
        tasks.remove(name);
    }

    public synchronized boolean hasTask(String name) {
        return tasks.containsKey(name);
    }
}
