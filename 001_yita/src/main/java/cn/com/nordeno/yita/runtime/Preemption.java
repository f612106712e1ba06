package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Tells a task whether the worker that runs it has other work queued, so that it should yield.
 */
@InterfaceAudience.Private
final class Preemption
{
	private Preemption() {}

	/** The check ProducerTask makes: the current FlowThread's running flag, set by Scheduler.enqueue. */
	static boolean isPreempted()
	{
		Thread current = Thread.currentThread();
		return (current instanceof FlowThread) && ((FlowThread) current).isRunning();
	}
}
