/*
 * Gives a triggered callback the name of the task it fires for.
 */
package cn.norrovia.utils.scheduler.task;

/** The task that has come due. */
public interface TaskContext {
    String getName();
}
