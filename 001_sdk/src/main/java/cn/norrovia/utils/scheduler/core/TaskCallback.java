/*
 * The callback that TaskScheduler invokes, with the task itself, when that task comes due.
 */
package cn.norrovia.utils.scheduler.core;

import cn.norrovia.utils.scheduler.task.TaskContext;

public interface TaskCallback {
    /** Runs on the scheduler's thread. */
    void onTrigger(TaskContext task);
}
