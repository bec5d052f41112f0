package cn.norrovia.utils.scheduler.core;

import cn.norrovia.utils.scheduler.task.ScheduledTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs named one-shot tasks at their time; a task scheduled under a pending name replaces it.
 */
public class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();

    private final Timer timer = new Timer("TaskScheduler", true);
    private final Map<String, TimerTask> tasks = new HashMap<>();

    public static TaskScheduler getInstance() {
        return instance;
    }

    public synchronized void schedule(final ScheduledTask task) {
        cancel(task.getName());
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (TaskScheduler.this) {
                    if (tasks.get(task.getName()) != this) {
                        return;
                    }
                    tasks.remove(task.getName());
                }
                task.getCallback().onTrigger(task);
            }
        };
        tasks.put(task.getName(), timerTask);
        timer.schedule(timerTask, task.getTime());
    }

    public synchronized void cancel(String name) {
        TimerTask timerTask = tasks.remove(name);
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    public synchronized boolean hasTask(String name) {
        return tasks.containsKey(name);
    }
}
