package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.messaging.TrafficCounter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FlowletTask} associated with execution of a {@link KeyValueProducer} bound to a {@link ProducerPushPort}.
 */
@InterfaceAudience.Private public class ProducerTask<K, V> extends FlowletTask
	{
	/**
	 * Returns 1 after this task has put itself back on the scheduler, and 0 once it has finished,
	 * whether by DONE, abort or declined preparation.
	 */
	static final Logger log = LoggerFactory.getLogger(ProducerTask.class);

	final long timeoutMillis;
	final long byteLimit;

	final boolean initialFlow;

	private final KeyValueProducer<K, V> producer;
	private final DedicatedFlow<K, V>    flow;

	/**
	 * Accumulates over the task's whole life, while the local iter restarts at zero on every
	 * runTask call.
	 */
	long processedBytes = 0;

	/**
	 * prepare runs only on the first runTask call; later calls resume without preparing again.
	 */
	boolean prepared = false;

	/**
	 * Constructs a new {@link FlowletTask} for the given {@code port} within a partition represented by the given
	 * {@code state}.
	 */
	public ProducerTask(PartitionRuntime state, ProducerPushPort<K, V> port, Object tag)
		{
		super(ITask.Type.PRODUCER, tag, state, 0);

		if (port == null) {throw new NullPointerException();}

		this.producer = port.newProducer(state.getPartition());

		if (producer == null) {throw new IllegalArgumentException("Unable to obtain required connectors for port: " + port);}

		this.flow = state.getFlowHandle().dedicatedFlowFor(port);

		this.timeoutMillis = port.getProducerTimeoutMilliseconds();
		this.byteLimit = port.getProducerByteLimit();
		this.initialFlow = state.getFlowlet().isInitial();
		}

	/**
	 * Invokes execution of the underlying {@link KeyValueProducer} for the defined time limit and byte limit.
	 * <p/>
	 * Returns in one of the following conditions:
	 * <ul>
	 * <li> execution time limit is reached
	 * <li> byte limit is reached
	 * <li> the task has been pre-empted or the job has been aborted
	 * <li> the producer transitions to the {@link KeyValueProducer.State#DONE} state
	 * </ul>
	 */
	@Override @SuppressWarnings("deprecation") public int runTask(CommitBatch callback)
		{
		if (!prepared)
			{
			log.trace("{}: beginning processing...", this);

			// A declined preparation ends the task the same way DONE does: the producer is cleaned
			// up and 0 is returned.
			if (!producer.prepare(this))
				{
				log.debug("{}: preparation declined. Aborting task.", this);

				producer.cleanup();

				return 0;
				}

			prepared = true;
			}
		else {log.trace("{}: resuming execution", this);}

		final TrafficCounter counter = getPartitionScope();

		final Scheduler executor = getExecutor();

		KeyValueProducer.State state;

		long elapsed, count, iter;

		elapsed = count = iter = 0;

		long iterStart = System.currentTimeMillis();

		for (;;)
			{
			// Reset on every pass so getByteCount holds only the bytes pushed by this one produce
			// call.
			counter.reset();

			Object buffer = null;

			try
				{
				// Abort only stops producers of initial flowlets; other producers keep running
				// until their own limits or DONE.
				if (executor.isAborted() && initialFlow)
					{
					log.trace("{}: shutdown requested.", this);

					state = KeyValueProducer.State.DONE;
					}
				else
					{
					state = producer.produce(flow);
					}
				}
			catch (IOException e) {throw new YitaRuntimeException(e);}

			count = counter.getByteCount();

			iter += count;
			processedBytes += count;

			try
				{
				// RESCHEDULE and DONE return at once; any other state goes on to the preemption,
				// byte and time checks below.
				switch (state)
					{
					case RESCHEDULE:
					{
					log.trace("{}: rescheduling: push process interrupted autonomously", this);

					executor.reschedule(this);

					return 1;
					}
					case DONE:
					{
					log.trace("{}: task complete.", this);

					producer.cleanup();

					return 0;
					}
					default:
					break;
					}

				// Scheduler.enqueue sets this worker's running flag when it queues work for it;
				// yielding here lets that work run.
				if (runner.isRunning())
					{
					log.trace("{}: rescheduling: task has been preempted.", this);

					executor.reschedule(this);

					return 1;
					}
				else if (iter >= byteLimit)
					{
					log.trace("{}: rescheduling: iteration byte limit reached, bytes: {}", this, iter);

					executor.reschedule(this);

					return 1;
					}
				else if (timeoutMillis < (elapsed = System.currentTimeMillis() - iterStart))
					{
					log.trace("{}: rescheduling: iteration timed out, elapsed time: {}", this, elapsed);

					executor.reschedule(this);

					return 1;
					}
				}
			catch (RuntimeException e)
				{
				log.error("{}: {}: Invoking Producer: {}", flow.getSlave(), flow.getPartition(), producer, e);

				throw e;
				}
			}
		}
	}
