/*
 * Holds a task's name, due Date and callback in final fields. TaskScheduler keys its map on the
 * name and times the post from the Date. It then passes this same object to the callback as its
 * TaskContext.
 */
package cn.norrovia.utils.scheduler.task;

import cn.norrovia.utils.scheduler.core.TaskCallback;

import java.util.Date;

/** A named one-shot task, due at a time. */
public class ScheduledTask implements TaskContext {
    private final String name;
    private final Date time;
    private final TaskCallback callback;

    public ScheduledTask(String name, Date time, TaskCallback callback) {
        this.name = name;
        this.time = time;
        this.callback = callback;
    }

    @Override
    public String getName() {
        return name;
    }

    public Date getTime() {
        return time;
    }

    public TaskCallback getCallback() {
        return callback;
    }
}
