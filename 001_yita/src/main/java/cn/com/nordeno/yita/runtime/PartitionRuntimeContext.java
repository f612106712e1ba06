/*
 * Lets partition states query their runtime: each PartitionState.Context method forwards to the
 * PartitionRuntime passed to the constructor and held in the inherited context field.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.PartitionState;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public class PartitionRuntimeContext extends RuntimeContext implements PartitionState.Context {

    public PartitionRuntimeContext(PartitionRuntime context) {
        super(context);
    }

    @Override
    public final Workflow getWorkflow() {
        return context.getWorkflow();
    }

    @Override
    public final Flowlet getFlowlet() {
        return context.getFlowlet();
    }

    @Override
    public final Partition getPartition() {
        return context.getPartition();
    }

    @Override
    public boolean isUpstreamComplete() {
        return context.isUpstreamComplete();
    }

    @Override
    public String toString() {
        // Appends a suffix so logs can tell this context apart from the runtime, whose toString
        // appends ":RUNTIME".
        return context.getPartition()+":PART.CTXT";
    }

}
