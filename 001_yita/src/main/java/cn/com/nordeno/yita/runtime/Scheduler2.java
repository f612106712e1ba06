package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Container for logic implementing task scheduling routines.
 *
 */
@InterfaceAudience.Private
public interface Scheduler2 {

    public abstract FlowletTask nextTask(FlowThread flowRunner);

    /**
     * The priority is given per call and may differ from the task's own priority field.
     */
    public abstract void schedule(FlowletTask task, int priority);

    public abstract void complete(FlowletTask task);

    public abstract void retire(FlowletTask task);
}
