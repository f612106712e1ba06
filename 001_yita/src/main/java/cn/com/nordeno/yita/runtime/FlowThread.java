package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Edge;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.runtime.messaging.BinWriter;
import cn.com.nordeno.yita.runtime.messaging.CountingAggregator;
import cn.com.nordeno.yita.runtime.messaging.TrafficCounter;
import cn.com.nordeno.yita.bin.AckAggregator;
import cn.com.nordeno.yita.bin.Aggregator;
import cn.com.nordeno.yita.bin.ThreadAckAggregator;
import cn.com.nordeno.yita.bin.ThreadAggregator;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.Flushable;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    A worker thread that takes tasks from its Scheduler and executes them.
*/
@InterfaceAudience.Private
public final class FlowThread
        extends Thread
        implements IThread {

    static final Logger LOG = LoggerFactory.getLogger(FlowThread.class);

    /**
     * Shared empty sentinels; initialize() compares against these exact instances to detect that
     * it has already run.
     */
    private static final TrafficCounter[] EMPTY_CONNECTORS = new TrafficCounter[0];
    private static final long[][][][] EMPTY_TRACKING = new long[0][0][0][0];

    final SerializationCache serializationCache = new SerializationCache();

    final int id;

    final Scheduler context;

    ThreadAckAggregator ackAggregator;

    TrafficCounter[] connectors = EMPTY_CONNECTORS;

    BinWriter sender;

    /**
     * Volatile so that other threads see the array published by initialize().
     */
    volatile long[][][][] trackingArray = EMPTY_TRACKING;

    volatile boolean running;

    public FlowThread(AtomicInteger idCounter, Scheduler context) {
        // Each thread takes the next value of the shared counter, so IDs handed out by one counter
        // are distinct.
        this.id = idCounter.getAndIncrement();
        setName("YITA FlowThread:" + this.id);
        this.context = context;
    }

    /**
     * Returns a volatile boolean indicating whether the thread is flagged as running.
     *
     * @return the value of the running flag.
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Sets a flag indicating that the thread is running.
     *
     * @param running the new value of the flag.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public int getID() { return id; }

    /**
     * Returns a handle to the workflow associated with this thread.
     *
     * @return a {@link Workflow} object.
     */
    @Override
    public Workflow getWorkflow() {
        return context.getRuntime().getWorkflow();
    }

    /**
     * Returns a reference to the cache of buffers used for serialization.
     *
     * @return a {@link SerializationCache} object.
     */
    @Override
    public SerializationCache getSerializationCache() {
        return serializationCache;
    }

    /**
     * Returns this thread's connector for the given partition runtime.
     *
     * @param runtime The allocated runtime instance for the partition
     *
     * @return the thread-local connector
     */
    public TrafficCounter getConnector(PartitionRuntime runtime) {
        if(runtime == null) {
            throw new NullPointerException();
        }

        // The partition runtime's worker index selects the connector. The connectors array follows
        // the order of the aggregator list passed to initialize().
        final int connectorId = runtime.getWorkerIndex();
        if(0 <= connectorId && connectorId < connectors.length) {
            return connectors[connectorId];
        }

        // An index outside the array, including any index before initialize() has run, is treated
        // as an internal error rather than a recoverable one.
        throw new AssertionError(connectorId + ": illegal connector ID for " + this);
    }

    /**
     *  Returns this thread's ack aggregator.
     */
    public ThreadAckAggregator getAckAggregator() {
        return ackAggregator;
    }

    /**
     *  Returns this thread's network sender.
     */
    public BinWriter getSender() {
        return sender;
    }

    /**
     * Returns the key tracking array built by {@code initialize}.
     *
     * @return the tracking array, indexed by flowlet runtime, partition,
     * target flowlet and target partition.
     */
    public final long[][][][] getTrackingArray() {
        return trackingArray;
    }

    public Scheduler getContext() {
        return context;
    }

    /**
     * Entry point for the thread. Takes tasks from the {@link Scheduler}
     * and executes them until the scheduler shuts down, the thread is
     * interrupted, or an error occurs.
     */
    @Override
    public void run() {
        try {
            // The do-while takes and runs at least one task even if shutdown has already begun.
            // Shutdown is checked only after each task.
            do {
                // Blocks waiting for next task.
                FlowletTask task = context.takeTask(this);

                // takeTask may return null. The loop then just re-checks the shutdown flag.
                if (task != null) {
                    task.execute();
                }
            } while (!context.isShuttingDown());
        } catch (InterruptedException e) {
            final YitaSlave slave = context.getRuntime().getSlave();
            LOG.debug("{}: thread {} interrupted, shutting down...", slave, this.getID());
        } catch (YitaException | RuntimeException | Error e) {
            // Forward the error to the master's main thread.
            context.getRuntime().getYita().throwToMasterMainThread(e);
        }
    }

    /**
     *  Initializes the key tracking array, the per-thread connectors,
     *  the ack aggregator and the sender. May only be called once.
     */

    @SuppressWarnings("rawtypes")
    final void initialize(List<? extends Aggregator> aggregators, AckAggregator ackAggregator,
                          final List<FlowletRuntime> runtimes, OutputConnector outputConnector) {
        // Identity checks against the sentinels make a second call fail. An empty list of runtimes
        // or aggregators still yields new arrays, so a repeat call is detected.
        if (this.connectors != EMPTY_CONNECTORS || this.trackingArray != EMPTY_TRACKING) {
            throw new IllegalStateException();
        }

        if (outputConnector == null || aggregators == null || runtimes == null) {
            throw new NullPointerException();
        }

        LOG.trace("Building key tracking array for thread {}...", this.getID());

        // Allocate one tracking entry per instance, of type long[][][].
        // The first array corresponds to an instance of a FlowletRuntime for a given
        // Flowlet.
        // The second is indexed by partition.
        // The third is indexed by partition and target Flowlet ID.
        // The fourth is indexed by partition, target Flowlet, and
        // the partition of that target Flowlet.
        trackingArray = new long[runtimes.size()][][][];

        Set<Flowlet> targets = new HashSet<Flowlet>();

        // The position of each runtime in the list is the first index into the tracking array.
        for (ListIterator<FlowletRuntime> it = runtimes.listIterator(); it.hasNext(); ) {
            final int index = it.nextIndex();
            final FlowletRuntime runtime = it.next();
            final Flowlet current = runtime.getFlowlet();
            trackingArray[index] = new long[current.getPartitionCount()][][];

            // Flowlets without push ports keep null per-partition entries.
            if (current.pushPorts().isEmpty()) {
                continue;
            }

            // The set is reused for each runtime, so it must be cleared. Otherwise targets of an
            // earlier flowlet would leak into this one.
            targets.clear();
            int maxFlowletId = 0;

            for (PushPort<?, ?> port : current.pushPorts()) {
                if (port.isBound()) {
                    for (Edge edge: port.edges()) {
                        Flowlet target = edge.getTarget().getFlowlet();
                        // add() is false for a target already reached through another edge or
                        // port, so each target is counted and traced once.
                        if(targets.add(target)) {
                            if(LOG.isTraceEnabled()) {
                                LOG.trace("Remote Edge: {} ({}) --> {} ({})",
                                        current, current.getPartitionCount(),
                                        target, target.getPartitionCount());
                            }
                            if(maxFlowletId < target.getId()) {
                                maxFlowletId = target.getId();
                            }
                        }
                    }
                }
            }

            // If every push port is unbound, the per-partition entries stay null.
            if (!targets.isEmpty()) {
                // We have at least one remote target flowlet.
                for(int i = 0; i < current.getPartitionCount(); ++i) {
                    // Sized by the largest target ID, not the number of targets. For targets with
                    // IDs 2 and 5 the length is 6, and slots 0, 1, 3 and 4 stay null.
                    trackingArray[index][i] = new long[maxFlowletId + 1][];
                    for(Flowlet target: targets) {
                        trackingArray[index][i][target.getId()] =
                                new long[target.getPartitionCount()];
                    }
                }
            }
        }

        connectors = new TrafficCounter[aggregators.size()];
        for (ListIterator<? extends Aggregator> it = aggregators.listIterator(); it.hasNext(); ) {
            final int index = it.nextIndex();

            final Aggregator configuredAggregator = it.next();
            final ThreadAggregator threadAggregator = configuredAggregator.newInstance(
                    outputConnector, this);

            final CountingAggregator countingAggregator = new CountingAggregator(
                    threadAggregator, this);

            connectors[index] = new TrafficCounter(countingAggregator);
        }

        // The parameter shadows the field; the field receives the per-thread instance it creates.
        this.ackAggregator = ackAggregator.newInstance(outputConnector, this);

        sender = new BinWriter(getID(), outputConnector);
    }

    /**
     * Enqueues a request to flush the object on this thread.
     *
     * @param flushable the object to flush. A {@code null}
     * value is not allowed.
     *
     * @throws NullPointerException if {@code flushable} is {@code null}
     */
    @Override
    public void scheduleFlush(Flushable flushable) {
        if (flushable == null) {
            throw new NullPointerException();
        }

        // Enqueued under this thread's ID so that the flush runs on this thread.
        final FlushTask task = new FlushTask(flushable);

        context.enqueue(task, this.id);
    }

    // Registers the timer with the job runtime.
    @Override
    public void registerTimer(Timer timer) {
        context.getRuntime().registerTimer(timer);
    }
}
