/*
 * Keeps a fixed pool of FlowThread workers, one per workflow thread, each paired with its own
 * SemaphoreQueue. Subclasses supply ordering through nextTask, schedule, complete and retire,
 * while this class handles the running-flag handshake between enqueue and takeTask and defers
 * tasks whose dependency is not yet met. Shutdown is cooperative: stop raises the stopping flag,
 * joins every worker, then flushes the Messenger.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DependencyType;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.bin.MessagingException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.queue.SemaphoreQueue;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for logic implementing task scheduling routines.
 * <p>
 * Worker i owns queues[i]; takeTask picks the queue by the worker's ID, so both arrays have the
 * workflow's thread count.
 */
@InterfaceAudience.Private public abstract class Scheduler
	{
	static final Logger logger = LoggerFactory.getLogger(Scheduler.class);

	final AtomicInteger workerIdCounter = new AtomicInteger();
	final FlowThread[] workers;
	final SemaphoreQueue<FlowletTask>[] queues;
	final Messenger priorities;
	private final JobRuntime runtime;
	private final YitaSlave slave;

	volatile boolean stopping = false;

	private volatile boolean aborted = false;

	Scheduler(JobRuntime runtime, Messenger priorities)
		{
		this.priorities = priorities;
		this.runtime = runtime;
		this.slave = runtime.getSlave();

		final int count = runtime.getWorkflow().getThreadCount();

		workers = new FlowThread[count];

		queues = createQueues(count);

		// All workers are given the same workerIdCounter.
		for (int i = 0; i < count; i++) {workers[i] = new FlowThread(workerIdCounter, this);}
		}

	public final JobRuntime getRuntime() {return runtime;}

	public void stop() throws InterruptedException, MessagingException
		{
		beginShutdown();

		joinWorkers();

		// ensure all messages have been sent/committed
		priorities.flush();

		logger.debug("Scheduler shutting down.");
		}

	FlowletTask takeTask(FlowThread worker) throws InterruptedException
		{
		FlowletTask task = null;

		// After 10000 empty passes the counter stays spent, so every later empty pass of this call
		// sleeps 1 ms first.
		int spinsLeft = 10000;

		int idx = worker.getID();

		while (task == null && !isShuttingDown())
			{
			if (spinsLeft-- <= 0) {Thread.sleep(1);}

			task = queues[idx].poll();

			if (task == null)
				{
				FlowThread thread = workers[idx];

				// The queue is polled again under the scheduler monitor before the running flag is
				// cleared; enqueue sets the flag under that same monitor.
				if (thread.isRunning())
					{
					// apply this lock strategy so that queue reads on other threads are not blocked...

					synchronized (this)
						{
						task = queues[idx].poll();

						if (task == null) {thread.setRunning(false);}
						}
					}

				// With its own queue empty, the worker asks the subclass for a task instead.
				if (task == null) {task = nextTask(worker);}
				}
			}

		// The task records its worker; ProducerTask checks runner.isRunning() to decide it has
		// been preempted.
		if (task != null) {task.runner = worker;}

		return task;
		}

	/**
	 * submit always targets group 0.
	 */
	public void submit(FlowletTask task) {dispatch(task, 0);}

	public void reschedule(FlowletTask task) {complete(task);}

	public void enqueue(FlowletTask task, int groupId)
		{
		// synchronizing here is no different than another thread calling take and receiving thread status of active

		synchronized (this)
			{
			FlowThread thread = workers[groupId];

			thread.setRunning(true);
			}

		queues[groupId].add(task);
		}

	public void redispatchPartitioned(FlowletTask task)
		{
		// Tasks that are not partitioned are left alone.
		if (task.isPartitioned()) {retire(task);}
		}

	public void dispatch(final FlowletTask task, final int groupId)
		{
		FlowletTask.Dependency dependency = task.getDependency();

		if (dependency != null)
			{
			// A true result means the task was deferred; the registrar's addDependency callback
			// later schedules it with the same groupId. A false result falls through to schedule
			// it immediately.
			if (runtime.getFlowletRuntime(dependency.getId()).waitFor(dependency.getType(), new DependencyRegistrar()
				{
				@Override public void addDependency(FlowletRuntime runtime, DependencyType type)
					{
					if (logger.isDebugEnabled()) {logger.debug("{}: {}: dependencies complete.", slave, task);}

					schedule(task, groupId);
					}
				}))
				{
				if (logger.isDebugEnabled()) {logger.debug("{}: {}: deferred pending: {}", slave, task, dependency);}

				return;
				}
			}

		schedule(task, groupId);
		}

	public void start()
		{
		for (FlowThread worker : workers) {worker.start();}
		}

	public FlowThread getWorker(final int groupId) {return workers[groupId];}

	public FlowThread[] getWorkers() {return workers;}

	public void joinWorkers() throws InterruptedException
		{
		for (FlowThread worker : workers) {worker.join();}
		}

	/**
	 * Only sets the flag; workers leave takeTask at their next loop check, and stop joins them
	 * before flushing the priorities.
	 */
	public void beginShutdown() {stopping = true;}

	public boolean isShuttingDown() {return stopping;}

	public void abort() {aborted = true;}

	final boolean isAborted() {return aborted;}

	public void interruptWorkers() {for (FlowThread worker : workers) {worker.interrupt();}}

	SemaphoreQueue<FlowletTask>[] createQueues(final int count)
		{
		// Java cannot create a generic array directly, hence the unchecked raw array.
		@SuppressWarnings("unchecked") final SemaphoreQueue<FlowletTask>[] queues = new SemaphoreQueue[count];

		for (int i = 0; i < count; i++) {queues[i] = new SemaphoreQueue<FlowletTask>();}

		return queues;
		}

	public abstract FlowletTask nextTask(FlowThread flowRunner);

	public abstract void schedule(FlowletTask task, int priority);

	public abstract void complete(FlowletTask task);

	public abstract void retire(FlowletTask task);
	}
