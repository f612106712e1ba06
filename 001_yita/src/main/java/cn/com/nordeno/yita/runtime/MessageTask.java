/*
 * Base for tasks created from incoming messages: fixes the task type to MESSAGE, binds the task to
 * one partition runtime, and leaves runTask to subclasses.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.YitaException;

public abstract class MessageTask
        extends FlowletTask {

    protected MessageTask(Object name, PartitionRuntime runtime) {
        super(ITask.Type.MESSAGE, name, runtime, 0);
    }

    @Override
    protected abstract int runTask(CommitBatch batch)
            throws YitaException, InterruptedException;
}
