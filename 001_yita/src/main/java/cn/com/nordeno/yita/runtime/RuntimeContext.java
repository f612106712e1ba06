/*
 * Exposes a PartitionRuntime through the YITAContext interface, passing the slave, workflow,
 * flowlet and partition lookups straight to the wrapped runtime.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITAContext;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private public class RuntimeContext implements YITAContext
	{
	final PartitionRuntime context;

	public RuntimeContext(final PartitionRuntime context)
		{
		// Rejecting null here lets every getter delegate without its own check.
		if (context == null) {throw new NullPointerException();}

		this.context = context;
		}

	@Override public YitaSlave getSlave() {return context.getSlave();}

	@Override public Workflow getWorkflow() {return context.getWorkflow();}

	@Override public Flowlet getFlowlet() {return context.getFlowlet();}

	@Override public Partition getPartition() {return context.getPartition();}
	}
