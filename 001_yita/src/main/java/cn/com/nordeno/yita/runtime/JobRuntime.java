package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DependencyGraph;
import cn.com.nordeno.yita.DependencyType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.ServiceStartupException;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForAny;
import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.bin.Aggregator;
import cn.com.nordeno.yita.bin.BufferedAckAggregator;
import cn.com.nordeno.yita.bin.spi.BinServicesProvider;
import cn.com.nordeno.yita.bin.spi.InputConnector;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.completion.spi.CompletionServicesProvider;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.CommonConnector;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher;
import cn.com.nordeno.yita.runtime.sync.SyncPhase;
import cn.com.nordeno.yita.tracking.FlowletController;
import cn.com.nordeno.yita.spi.YitaServiceLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code JobRuntime} represents the current workflow job on a {@link YitaSlave} and the point of access to the
 * runtime functions of that job.
 * <p/>
 * Runtime components such as the input and output connectors, services from the {@link YitaServiceLoader}, shared
 * state for tasks (see {@link FlowletRuntime}) and execution of tasks within a {@link Scheduler} are all managed via
 * the {@code JobRuntime}.
 * <p/>
 * Consumers pass a {@link CompletionListener} to be notified when all flowlets have completed.
 */
@InterfaceAudience.Private public class JobRuntime
	{
	private static final Logger logger = LoggerFactory.getLogger(JobRuntime.class);

	/**
	 * Read with get(flowletId), so each runtime's list position must equal its flowlet's ID.
	 */
	private final ArrayList<FlowletRuntime> flowletRuntimes = new ArrayList<FlowletRuntime>();

	private final AtomicInteger completedCount;

	private final DependencyGraph         dependencyGraph;
	private final CompletionListener      completionListener;
	private final YITA                    yita;
	private final YitaSlave               slave;
	private final Workflow                workflow;
	private final Scheduler               scheduler;
	private final YitaServiceLoader       serviceLoader;
	private final FlowletController       completionTracker;
	private final InputConnector          inputConnector;
	private final OutputConnector         outputConnector;
	private final CommonConnector    commonConnector;
	private final MessageDispatcher messageDispatcher;
	private final AckChecker        ackChecker;

	private final int jobId;

	private final AtomicLong outstandingWork = new AtomicLong(0L);

	private final ArrayList<Timer> timers = new ArrayList<Timer>();

	private volatile boolean closed = false;

	private volatile boolean draining = false;

	/**
	 * Constructs a {@code JobRuntime} using the specified values.
	 */
	public JobRuntime(YitaSlave slave, CompletionListener listener)
	throws YitaException, InterruptedException
		{
		completedCount = new AtomicInteger(0);

		if (slave == null || listener == null) {throw new NullPointerException();}

		this.completionListener = listener;
		this.yita = slave.getYITA();
		this.slave = slave;
		this.jobId = slave.getCurrentJobID();
		this.workflow = slave.getCurrentWorkflow();
		this.serviceLoader = yita.getServiceLoader();
		this.commonConnector = slave.getConnection();

		// Built before the service lookups because messageDispatcher and ackChecker below both take the
		// scheduler.
		scheduler = new TaskScheduler(this, new PriorityCalculator(workflow));

		this.dependencyGraph = new DependencyGraph(workflow);

		// Obtain the required runtime components from the Service Loader
		BinServicesProvider  bin  = null;
		CompletionServicesProvider completion = null;

		try
			{
			completion = serviceLoader.getService(CompletionServicesProvider.class);
			bin = serviceLoader.getService(BinServicesProvider.class);

			completionTracker = new FlowletController(this, completion.newCompletionTracker(slave));

			inputConnector = bin.newInputConnector(slave);
			outputConnector = bin.newOutputConnector(slave);

			messageDispatcher = new MessageDispatcher(this, scheduler);
			ackChecker = new AckChecker(this, scheduler);
			}
		catch (RuntimeException | YitaException | InterruptedException e) {throw e;}
		catch (Exception e) {throw new ServiceStartupException(logger, e);}
		}

	/**
	 * Startup routine for a job.
	 */
	public void start() throws YitaException, InterruptedException
		{
		// Holds the same lock as stop, so a start and a stop never interleave.
		synchronized (this)
			{
			// get distinct aggregators (per flowlet as per the API) and track indices used by each runtime

			ArrayList<Aggregator> aggregators = new ArrayList<Aggregator>();

			for (FlowletRuntime runtime : flowletRuntimes)
				{
				final Flowlet flowlet = runtime.getFlowlet();

				if (flowlet == null) {continue;}

				final Aggregator aggregator = flowlet.getAggregator();

				// Aggregators are deduplicated by equals, so flowlets sharing an aggregator get
				// the same worker index.
				int index = aggregators.indexOf(aggregator);

				if (index < 0)
					{
					aggregators.add(aggregator);
					index = aggregators.indexOf(aggregator);

					logger.debug("Using aggregator[{}]: {}", index, aggregator);
					}

				for (final PartitionRuntime state : runtime.getRuntimes()) {if (state != null) {state.setWorkerIndex(index);}}
				}

			assert !aggregators.isEmpty();

			FlowThread[] threads = scheduler.getWorkers();

			// A single ack aggregator is shared by every worker thread.
			BufferedAckAggregator ackAggregate = new BufferedAckAggregator(YitaForAny.getInstance().getConfig());
			for (FlowThread thread : threads)
				{
				assert thread != null;

				thread.initialize(aggregators, ackAggregate, flowletRuntimes, outputConnector);
				}

			try
				{
				// Invoke initialization of required runtime components

				serviceLoader.start(slave);

				// Connectors open and tracking starts before the first host sync; listening begins
				// only after all hosts pass NETWORK_PREPARE, and flowlet runtimes start before
				// WORKFLOW_START.
				inputConnector.open(messageDispatcher);
				outputConnector.open();

				completionTracker.startTracking();

				commonConnector.synchronize(jobId, workflow.getAllocatedHostCount(), SyncPhase.WORKFLOW_NETWORK_PREPARE.getCode());

				for (FlowletRuntime flowState : flowletRuntimes)
					{
					final Flowlet flowlet = flowState.getFlowlet();
					final int id = flowlet.getId();

					for (int partition : flowState.getPartitionIds()) {inputConnector.startListening(id, partition);}
					}

				for (FlowletRuntime flowState : flowletRuntimes) {flowState.start();}

				commonConnector.synchronize(jobId, workflow.getAllocatedHostCount(), SyncPhase.WORKFLOW_START.getCode());
				}
			catch (RuntimeException | YitaException | InterruptedException e) {throw e;}
			catch (Exception e) {throw new StartupException(logger, e);}

			// Workers start only after every host has passed WORKFLOW_START; if startup throws, no
			// worker is started.
			scheduler.start();
			}
		}

	/**
	 * Performs shutdown operations against the scheduler, the global runtime state, and all Yita services.
	 *
	 * @param local when {@code false}, the shutdown phase is first synchronized with the other allocated hosts.
	 */
	public void stop(final boolean local) throws YitaException, InterruptedException
		{
		// The cross-host shutdown sync runs before the lock is taken, so a host waiting on its
		// peers does not hold this runtime's lock.
		if (!local)
			{
			try
				{
				commonConnector.synchronize(jobId, workflow.getAllocatedHostCount(), SyncPhase.WORKFLOW_SHUTDOWN.getCode());
				}
			catch (RuntimeException | YitaException | InterruptedException e) {throw e;}
			catch (Exception e) {throw new ShutdownException(logger, e);}
			}

		synchronized (this)
			{
			// A second stop returns here without effect, though a non-local call has already
			// synchronized with the other hosts.
			if (closed) {return;}

			try
				{
				// Order matters: drain makes tryBeginWork refuse new work, and connectors close
				// only after in-flight work reaches zero.
				cancelTimers();

				drain();

				awaitOutstandingWork();

				logger.debug("{}: {}: closing runtime services...", slave, this);

				// Close errors are logged and swallowed so the remaining shutdown steps still run.
				try {outputConnector.close();}
				catch (Exception e) {logger.debug("{}: {}: error closing output connector", slave, this, e);}

				try {inputConnector.close();}
				catch (Exception e) {logger.debug("{}: {}: error closing input connector", slave, this, e);}

				scheduler.stop();
				completionTracker.stopTracking();
				}
			finally
				{
				// Services are stopped and closed is set even if an earlier step throws, so a
				// failed stop is not retried.
				try {serviceLoader.stop(slave);}
				catch (Throwable e)
					{
					logger.debug("{}: {}: error stopping services", slave, this, e);
					}

				closed = true;
				}
			}
		}

	/**
	 * Interrupts all worker threads of the scheduler.
	 */
	public void interruptAll() {scheduler.interruptWorkers();}

	/**
	 * Notification that a flowlet has completed. When the final flowlet has completed, the
	 * {@link CompletionListener} is notified.
	 */
	final void onCompletion(final FlowletRuntime runtime)
		{
		if (logger.isTraceEnabled()) {logger.trace("{}: {}: received completion notification: {}", slave, this, runtime);}

		// process the dependents and dependencies of every type for the completed flowlet
		for (DependencyType type : DependencyType.values())
			{
			runtime.pushDependents(type);
			runtime.pullDependencies(type);
			}

		final int count = completedCount.incrementAndGet();

		final int total = getFlowletCount();

		// A count above the flowlet total means some flowlet reported completion more than once.
		if (count > total)
			{
			StringBuilder buf = new StringBuilder();
			buf.append(this);
			buf.append(": too many flowlet completions, expected: ");
			buf.append(total);
			buf.append(" received: ");
			buf.append(count);
			throw new IllegalStateException(buf.toString());
			}

		// Only the call whose increment reaches the total notifies the listener, so it fires
		// exactly once.
		if (count == total)
			{
			if (logger.isDebugEnabled()) {logger.debug("{}: {}: {}: all flowlets complete.", slave, this, runtime);}

			completionListener.onComplete();
			}
		else if (logger.isDebugEnabled())
			{
			ArrayList<FlowletRuntime> waiting = new ArrayList<FlowletRuntime>();

			for (FlowletRuntime flowletRuntime : this.flowletRuntimes)
				{
				if (!flowletRuntime.isComplete()) waiting.add(flowletRuntime);
				}

			logger.debug("{}: {}: {}: waiting {}/{} flowlets: {}...", slave, this, runtime, total - count, total, waiting);
			}
		}

	/**
	 * Returns the single {@link Workflow} managed by this runtime.
	 */
	public Workflow getWorkflow() {return workflow;}

	/**
	 * Gets the {@link YitaSlave} from which this runtime was obtained.
	 */
	public YitaSlave getSlave() {return slave;}

	/**
	 * Returns the {@link YITA} under which this runtime is operating.
	 */
	public YITA getYita() {return yita;}

	/**
	 * Returns a {@link DependencyGraph} for the associated workflow.
	 */
	public DependencyGraph getDependencyGraph() {return dependencyGraph;}

	/**
	 * Returns the completion detector for this runtime.
	 */
	public FlowletController getCompletionTracker() {return completionTracker;}

	/**
	 * Returns a reference to the {@link Scheduler} used by this runtime.
	 */
	public Scheduler getScheduler() {return scheduler;}

	/**
	 * Returns the number of flowlets in the associated {@link Workflow}.
	 */
	public int getFlowletCount() {return workflow.getFlowletCount();}

	/**
	 * Returns the root {@link FlowletRuntime} for the flowlet bound to the given {@code id}.
	 */
	public FlowletRuntime getFlowletRuntime(final int id) {return flowletRuntimes.get(id);}

	/**
	 * Returns the root {@link FlowletRuntime} for the given flowlet.
	 */
	public FlowletRuntime getFlowletRuntime(final Flowlet flowlet)
		{
		assert flowlet != null;

		return getFlowletRuntime(flowlet.getId());
		}

	/**
	 * Returns the {@link PartitionRuntime} for the given {@code flowletId} bound to the {@code partitionId}
	 */
	public PartitionRuntime getRuntime(final int flowletId, final int partitionId)
		{
		return getFlowletRuntime(flowletId).getRuntime(partitionId);
		}

	/**
	 * Gets a list of all flowlet contexts within the local context associated with this instance
	 */
	public ArrayList<FlowletRuntime> getFlowletRuntimes() {return flowletRuntimes;}

	final void addFlowletRuntime(FlowletRuntime runtime) {flowletRuntimes.add(runtime);}

	/**
	 * Add a {@link Timer} to a list of runtime {@link Timer}s such that the timer will be cancelled when the runtime is
	 * stopped.
	 */
	public void registerTimer(final Timer timer)
		{
		// Guarded because timers may be registered from threads other than the one that calls
		// stop.
		synchronized (timers) {timers.add(timer);}
		}

	/**
	 * Cancels all registered {@link Timer}s.
	 */
	public void cancelTimers()
		{
		synchronized (timers) {for (Timer timer : timers) {timer.cancel();}}
		}

	/**
	 * Increments before testing draining: once drain is set, either this call sees it or
	 * awaitOutstandingWork sees the increment. A true return must be paired with finishWork.
	 */
	public boolean tryBeginWork()
		{
		outstandingWork.getAndIncrement();

		if (isDraining())
			{
			finishWork();

			return false;
			}

		return true;
		}

	public void finishWork()
		{
		long expect;

		do
			{
			expect = outstandingWork.get();

			// Refuses to go below zero, so an unmatched finishWork throws instead of corrupting
			// the count.
			if (expect < 1) {throw new IllegalStateException("no outstanding work to complete");}
			}
		while (!outstandingWork.compareAndSet(expect, expect - 1));
		}

	private boolean isDraining() {return draining;}

	public void drain() {draining = true;}

	public void awaitOutstandingWork() throws InterruptedException
		{
		// Sleeps 1, 2, 4 ms and so on, capped at 512 ms, with no overall timeout.
		long sleep = 1;

		while (outstandingWork.get() > 0)
			{
			Thread.sleep(sleep);

			sleep <<= 1;

			if (sleep > 512) {sleep = 512;}
			}
		}

	/**
	 * Method to call AckChecker for ACK timeout
	 */
	public void checkAcks()
		{
		ackChecker.checkAcks();
		}

	public String toString() {return workflow + ":JOB:" + jobId;}

	/**
	 * Thrown when starting the job's runtime components fails.
	 */
	public static final class StartupException extends YitaLoggedException
		{
		StartupException(Logger logger, Throwable cause)
			{
			super(logger, cause);
			}
		}

	/**
	 * Thrown when synchronizing the job's shutdown fails.
	 */
	public static final class ShutdownException extends YitaLoggedException
		{
		ShutdownException(Logger logger, Throwable cause)
			{
			super(logger, cause);
			}
		}

	/**
	 * Completion listener for receiving notification of workflow states.
	 */
	public interface CompletionListener
		{
		/**
		 * Notification that a workflow has transitioned to completed state.
		 */
		void onComplete();
		}
	}
