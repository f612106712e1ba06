/*
 * Hands out ack timeout work for Kafka reader flowlets when the workflow has acknowledgement
 * enabled. When checkAcks is called and the LocalTimer built from the workflow's ack constraint
 * time reports expiry, it submits one AckTimeoutTask per partition of each such flowlet to the
 * shared Scheduler.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.kafka.KafkaResourceReader;
import cn.com.nordeno.yita.util.LocalTimer;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private public class AckChecker
	{
	private static final Logger     logger = LoggerFactory.getLogger(AckChecker.class);
	private final        JobRuntime runtime;
	private final        Scheduler  scheduler;
	private final        LocalTimer ackTimer;

	public AckChecker(JobRuntime runtime, Scheduler scheduler)
		{
		this.runtime = runtime;
		this.scheduler = scheduler;
		long ackConstraintTime = runtime.getWorkflow().getAckConfig().getAckConstraintTime();
		ackTimer = new LocalTimer(500L, ackConstraintTime);
		}

	public void checkAcks()
		{
		// isExpire is only consulted when acks are enabled, because of the short-circuit.
		if (runtime.getWorkflow().isEnableAck() && ackTimer.isExpire())
			{
			Collection<FlowletRuntime> flowletRuntimes = runtime.getFlowletRuntimes();
			for (FlowletRuntime flowletRuntime : flowletRuntimes)
				{
				if (flowletRuntime.getFlowlet() instanceof KafkaResourceReader)
					{
					int[] partitionIds = flowletRuntime.getPartitionIds();
					for (int partitionId : partitionIds)
						{
						PartitionRuntime partitionRuntime = flowletRuntime.getRuntime(partitionId);
						// A missing partition runtime is logged and skipped, so the remaining
						// partitions still get their tasks.
						if (partitionRuntime == null)
							{
							logger.error("PartitionRuntime Error [{}]", partitionId);
							continue;
							}
						AckTimeoutTask ackTask = new AckTimeoutTask(partitionRuntime);
						scheduler.submit(ackTask);
						}
					}
				}
			}
		}
	}
