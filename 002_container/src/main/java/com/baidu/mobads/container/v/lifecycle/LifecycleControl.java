/*
 * A switch with start, stop and a query of whether it is started.
 */
package com.baidu.mobads.container.v.lifecycle;

public interface LifecycleControl {
    void start();

    void stop();

    boolean isStarted();
}
