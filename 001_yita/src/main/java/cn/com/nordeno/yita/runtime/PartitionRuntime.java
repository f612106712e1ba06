/*
 * Runs one partition of a flowlet on the job's scheduler: it walks the partition's chain of
 * states, runs tasks with a current task set for their duration, and tells downstream that the
 * partition is done. Completion has three one-shot flags: upstream done, states done, and
 * downstream notified. tryCompleteDownstream acts only after the first two are set, and it
 * notifies downstream once. Upstream completion and start are queued as event tasks on the
 * scheduler rather than handled on the caller's thread. The PartitionHost hears about each stage:
 * flow start, each state becoming ready, upstream done and downstream done.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.PartitionState;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.runtime.messaging.BinWriter;
import cn.com.nordeno.yita.runtime.messaging.RouteAggregator;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class PartitionRuntime {

	static final Logger LOG = LoggerFactory.getLogger(PartitionRuntime.class);

	/**
	 * Set once, by onUpstreamComplete; a second notification is logged and ignored.
	 */
	private final AtomicBoolean upstreamCompleted = new AtomicBoolean(false);
	/**
	 * Set once, in executeStates, when the state chain ends at null or TERMINAL.
	 */
	private final AtomicBoolean executionStatesCompleted = new AtomicBoolean(false);
	/**
	 * Makes sure the downstream notification in tryCompleteDownstream is sent at most once.
	 */
	private final AtomicBoolean downstreamNotified = new AtomicBoolean(false);

	private final Partition partition;
	private final PartitionHost host;
	private final FlowImpl flowHandle;
	private final PartitionState.Context context;
	/**
	 * Holds this instance so the anonymous Bridge in createBridge can return it from runtime().
	 */
	private final PartitionRuntime runtime;

    private final FlowletRuntime flowRuntime;
	private final JobRuntime jobRuntime;
	private final YitaSlave slave;
	private final Scheduler scheduler;
	
	/**
	 * At most one task is current at a time; setCurrentTask enforces this, and the thread-bound
	 * accessors below read it.
	 */
	private volatile FlowletTask currentTask = null;
	/**
	 * Stays -1 until setWorkerIndex is called.
	 */
	private volatile int workerIndex = -1;

	public interface PartitionHost {
		Partition getPartition();

		void onStateReady(PartitionState newState);

		void onFlowStart();

		void onUpstreamDone();

		void onDownstreamDone();
	}

	/**
	 * Throws NullPointerException if either argument is null; the slave and scheduler are taken
	 * from flowRuntime's JobRuntime.
	 */
	public PartitionRuntime(FlowletRuntime flowRuntime, PartitionHost host) {
		if (host == null || flowRuntime == null) {
			throw new NullPointerException();
		}
		runtime = this;
		this.host = host;
		this.partition = host.getPartition();
		
		this.flowRuntime = flowRuntime;
        this.jobRuntime = flowRuntime.getJobRuntime();
        this.slave = jobRuntime.getSlave();
        this.scheduler = jobRuntime.getScheduler();
		flowRuntime.addRuntime(this);
		
		context = new PartitionRuntimeContext(this);
		flowHandle = new FlowImpl(this);
	}

	public final YitaSlave getSlave() {
		return slave;
	}

	public final Partition getPartition() {
		return partition;
	}

	public final int getPartitionId() {
		return partition.getId();
	}

	public final JobRuntime getJobRuntime() {
		return jobRuntime;
	}

	public final Workflow getWorkflow() {
		return jobRuntime.getWorkflow();
	}

	public final FlowletRuntime getFlowRuntime() {
		return flowRuntime;
	}

	public final Flowlet getFlowlet() {
		return partition.getFlowlet();
	}

	public final int getFlowletId() {
		return partition.getFlowlet().getId();
	}

	final FlowImpl getFlowHandle() {
		return flowHandle;
	}

	final FlowThread getCurrentThread() {
		return currentTask != null ? currentTask.getRunner() : null;
	}

	final FlowletTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * Clearing with null is always allowed. Setting a task while another is still current throws,
	 * for example a runTask started inside another task on the same partition.
	 */
	final void setCurrentTask(FlowletTask task) {
		if (task != null && currentTask != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(this)
					.append(" received illegal task start from: ").append(task)
					.append(", current task: ").append(currentTask);
			throw new IllegalStateException(sb.toString());
		}
		currentTask = task;
	}

	/**
	 * These accessors are valid only while a task is current; without one they throw
	 * IllegalStateException.
	 */
	public final BinWriter getSender() {
		FlowThread thread = getCurrentThread();
		if (thread == null) {
			throw new IllegalStateException();
		}
		return thread.getSender();
	}

	final RouteAggregator getInboundQueue() {
		FlowThread thread = getCurrentThread();
		if (thread == null) {
			throw new IllegalStateException();
		}
		return thread.getConnector(this);
	}

	final RouteAggregator getOutboundQueue() {
		FlowThread thread = getCurrentThread();
		if (thread == null) {
			throw new IllegalStateException();
		}
		return thread.getConnector(this);
	}

	final int getWorkerIndex() {
		return workerIndex;
	}

	final void setWorkerIndex(int workerIndex) {
		this.workerIndex = workerIndex;
	}

	final void scheduleTask(FlowletTask task) {
		partition.getState().taskScheduled(context, task);
	}

	/**
	 * If flowHandle refuses the task, the state's taskBegin is skipped, yet runTask still goes on
	 * to run the task body.
	 */
	final void beginTask(FlowletTask task) {
		assert task != null;
		if (!flowHandle.canAccept(task)) {
			return;
		}

		if (LOG.isTraceEnabled()) {
			LOG.trace("{}: {}: starting: {}", slave, this, task);
		}
		partition.getState().taskBegin(context, task);
	}

	/**
	 * Makes the task current, begins it, runs it with its own commit batch and calls tryFinish. A
	 * result of 0 leads to completeTask; any other value is returned without completing. The
	 * finally block clears the current task even when the task throws.
	 */
	final int runTask(FlowletTask task) throws YitaException,
			InterruptedException {
		assert task != null;
		setCurrentTask(task);
		try {
			beginTask(task);
			final int result = task.runTask(task.getCommitBatch());
			task.tryFinish();
			// 0 signals that the task has completed
			if (result == 0) {
				completeTask(task);
			}
			return result;
		} finally {
			setCurrentTask(null);
		}
	}

	/**
	 * Delivers through flowHandle without making any task current.
	 */
	final <K, V> void pushData(PushSlot<K, V> slot, K key, V val)
			throws IOException {
		flowHandle.deliver(slot, key, val);
	}

	/**
	 * Like runTask, but delivers a single record and then aggregates acks instead of running the
	 * task body; it never calls completeTask.
	 */
	final <K, V> void pushDataInTask(FlowletTask task, PushSlot<K, V> slot,
			K key, V val) throws IOException {
		setCurrentTask(task);
		try {
			beginTask(task);
			flowHandle.deliver(slot, key, val);
			flowHandle.aggregateAcks();
		} finally {
			setCurrentTask(null);
		}
	}

	/**
	 * Finishes the flow side first. If the state's taskComplete reports a transition, the current
	 * state is completed and the following states run.
	 */
	final void completeTask(FlowletTask task) throws YitaException,
			InterruptedException {
		assert task != null;
		flowHandle.finishSynchronous(task);

		if (LOG.isTraceEnabled()) {
			LOG.trace("{}: {}: complete: {}", slave, this, task);
		}
		PartitionState.Transition result = partition.getState().taskComplete(context, task);
		if (result.isNext()) {
			completeCurrentState();
		}
	}

	public final boolean isUpstreamComplete() {
		return upstreamCompleted.get();
	}

	/**
	 * Queued as an event task so the completion is handled through the scheduler, not on the
	 * caller's thread.
	 */
	public final void notifyUpstreamComplete() throws YitaException,
			InterruptedException {
		scheduler.schedule(
				new FlowletTask(ITask.Type.EVENT, null, this, 0) {
					@Override
					protected int runTask(CommitBatch commitBatch)
							throws YitaException, InterruptedException {
						onUpstreamComplete();
						// Returning 0 makes runTask treat this event task as complete.
						return 0;
					}
				}, 0);
	}

	/**
	 * The compare-and-set lets the first notification through. A duplicate is logged with a new
	 * Throwable for its stack trace. The order is: host callback, the state's upstreamComplete, an
	 * optional state advance, then flowRuntime.
	 */
	private final void onUpstreamComplete() throws YitaException,
			InterruptedException {
		if (!upstreamCompleted.compareAndSet(false, true)) {
			LOG.info("{}: {}: duplicate upstream complete notification.",
					slave, this, new Throwable());
			return;
		}

		LOG.debug("{}: {}: upstream complete received.", slave, this);

		host.onUpstreamDone();

		PartitionState.Transition result = partition.getState().upstreamComplete(context);
		boolean complete = false;
		if (result.isNext()) {
			complete = completeCurrentState();
		}
		flowRuntime.onUpstreamComplete(this);

		// True here means executeStates has already reached tryCompleteDownstream and it returned
		// true, so it is not called again.
		if (complete) {
			return;
		}

		tryCompleteDownstream(flowRuntime);
	}

	/**
	 * Returns true only when this call led to a successful tryCompleteDownstream. After each
	 * completed state, the loop reads the next state back from the partition rather than using
	 * nextState() directly.
	 */
	private final boolean executeStates(PartitionState initialState)
			throws YitaException, InterruptedException {
        host.onStateReady(initialState);
		PartitionState ps = initialState;

		if (ps != null) {
			PartitionState.Transition result = ps.execute(context);
			while (ps != null && result.isNext()) {
				ps.complete(context);
				host.onStateReady(ps.nextState());
				ps = partition.getState();
				result = ps.execute(context);
			}
		}

		// Only the first caller to reach the end marks the states done. If acks are still pending,
		// it returns false and downstream completion is left to a later tryCompleteDownstream
		// call.
		if (ps == null || PartitionState.TERMINAL.equals(ps)) {
            /* coordinate completion with upstream complete */
            if (executionStatesCompleted.compareAndSet(false, true)) {
                LOG.debug("{}: {}: partition states completed.", slave, this);
                if (getFlowHandle().hasNoPendingAcks()) {
                    return tryCompleteDownstream(flowRuntime);
                }
            }
        }
		return false;
	}

	/**
	 * Completes the state that is current now and executes the chain from its successor; the
	 * result is that of executeStates.
	 */
	private final boolean completeCurrentState() throws YitaException,
			InterruptedException {
		PartitionState current = partition.getState();
		current.complete(context);
		return executeStates(current.nextState());
	}

	/**
	 * The bridge's schedule throws IllegalArgumentException for a port of another flowlet;
	 * otherwise it submits a ProducerTask bound to this runtime.
	 */
	public final Partition.Bridge createBridge() {
		return new Partition.Bridge() {
			@Override
			public Flow flow() {
				return flowHandle;
			}

			@Override
			public PartitionRuntime runtime() {
				return runtime;
			}

			@Override
			public boolean isRealTimeAcksComplete() {
				return getFlowHandle().hasNoPendingAcks();
			}

			@Override
            public <K, V> ITask schedule(ProducerPushPort<K, V> port, Object tag) {
                if (!flowRuntime.getFlowlet().equals(port.getFlowlet())) {
                    throw new IllegalArgumentException();
                }
                ProducerTask task = new ProducerTask<K,V>(PartitionRuntime.this, port, tag);
                scheduler.submit(task);
                return task;
            }
		};
	}

	/**
	 * onFlowStart runs on the caller's thread, and the state chain runs later inside the event
	 * task.
	 */
	final void start() throws YitaException, InterruptedException {
		host.onFlowStart();
		final Partition startPartition = partition;
		scheduler.schedule(new FlowletTask(ITask.Type.EVENT, null, this, 0) {
			@Override
			protected int runTask(CommitBatch commitBatch) throws YitaException,
					InterruptedException {
				// logger and partition are the task's own fields here
				logger.debug("{}: {}: starting...", slave, partition);
				executeStates(startPartition.getState());
				// An initial flowlet has no upstream to notify it, so it marks upstream complete
				// itself once its states have run.
				if (partition.getFlowlet().isInitial()) {
					logger.debug(
							"{}: {}: entry partition: setting upstream complete.",
							slave, partition);
					onUpstreamComplete();
				}
				return 0;
			}
		}, 0);
	}

	/**
	 * Returns false while either flag is still unset. A repeated call returns true but does
	 * nothing more. Every worker's connector is flushed and an ack flush is scheduled before the
	 * completion tracker, the host and flowRuntime are told.
	 */
	final boolean tryCompleteDownstream(FlowletRuntime flowRuntime)
			throws YitaException, InterruptedException {
		if (!upstreamCompleted.get()) {
			LOG.debug("{}: {}: waiting upstream complete...", slave, this);
			return false;
		}

		if (!executionStatesCompleted.get()) {
			LOG.debug("{}: {}: waiting execution states complete...", slave,
					this);
			return false;
		}
		if (!downstreamNotified.compareAndSet(false, true)) {
			LOG.info("{}: {}: redundant complete notification.", slave, this,
					new Throwable());
			return true;
		}

		LOG.debug("{}: {}: sending downstream complete notification.", slave,
				this);

		/* Flush our connections. */
		for (FlowThread thread : scheduler.getWorkers()) {
			thread.getConnector(this).flush();
			thread.getAckAggregator().scheduleFlush();
		}

		flowRuntime.getJobRuntime().getCompletionTracker().onPartitionComplete(this);

		host.onDownstreamDone();

		flowRuntime.onPartitionComplete(this);

		return true;
	}

	/**
	 * Hashes like the partition; equals is not overridden, so equality stays by identity.
	 */
	@Override
	public int hashCode() {
		return partition.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(partition).append(":RUNTIME");
		return sb.toString();
	}

}
