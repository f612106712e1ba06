/*
 * Decides when each partition of a flowlet has received every key its upstream flowlets sent, and
 * then tells that partition its upstream is complete. When a partition finishes,
 * onPartitionComplete sums per-route key counts across all scheduler workers and passes one long
 * per downstream partition to the CompletionTracker. Once every upstream partition has reported
 * through receivedSentKeys, a pooled task reads those totals back as expectedCounts, while
 * onKeysReceived adds up actual arrivals in received. Both paths compare expected with received
 * under the same per-partition lock, so whichever comes last marks the partition completed, at
 * most once. stopTracking drains the pool before stopping the tracker.
 */
package cn.com.nordeno.yita.tracking;

import cn.com.nordeno.yita.DependencyGraph;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.completion.ControllerProxy;
import cn.com.nordeno.yita.completion.TrackingMatrix;
import cn.com.nordeno.yita.completion.spi.CompletionTracker;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.FlowThread;
import cn.com.nordeno.yita.runtime.FlowletRuntime;
import cn.com.nordeno.yita.runtime.JobRuntime;
import cn.com.nordeno.yita.runtime.PartitionRuntime;
import cn.com.nordeno.yita.runtime.Scheduler;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class FlowletController implements ControllerProxy
{
    /**
     * Logger for this class
     */
    static final Logger log = LoggerFactory.getLogger(FlowletController.class);

    /**
     * Per flowlet, the number of upstream partition reports still awaited; it starts at the sum of
     * the partition counts of its push dependencies.
     */
    final AtomicInteger[] pendingUpstream;
    
    /**
     * Keys actually received per flowlet and partition; additions happen without a lock, but the
     * comparison with expectedCounts is always made under that partition's lock.
     */
    final AtomicLong[][] received;

    /**
     * One monitor per flowlet partition that guards both its expectedCounts cell and its completed
     * cell.
     */
    final Object[][] locks;

    final int[] partitionCounts;

    /**
     * Holds -1 until the upstream totals are collected; as long as received only grows from zero,
     * -1 can never match it, so nothing completes early.
     */
    final long[][] expectedCounts;

    private final JobRuntime runtime;

    private final Workflow workflow;

    private final DependencyGraph dependencies;

    private final Scheduler scheduler;

    private final ExecutorService executor;

    private final YITA yita;

    private final CompletionTracker tracker;

    /**
     * Only the array reference is volatile; the cells are read unlocked as a quick filter and
     * checked again under the partition lock before they are changed.
     */
    volatile boolean[][] completed;

    public FlowletController(final JobRuntime runtime, final CompletionTracker tracker)
            throws YitaException, InterruptedException
    {
        if (runtime == null)
            throw new NullPointerException();
        this.runtime = runtime;
        workflow = runtime.getWorkflow();
        dependencies = runtime.getDependencyGraph();
        scheduler = runtime.getScheduler();
        yita = runtime.getYita();
        this.tracker = tracker;

        // Runs the completion tasks started by receivedSentKeys, with one thread per available
        // processor.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime()
                .availableProcessors());

        int flowletCount = workflow.getFlowletCount();
        partitionCounts = new int[flowletCount];

        received = new AtomicLong[flowletCount][];
        locks = new Object[flowletCount][];
        expectedCounts = new long[flowletCount][];
        completed = new boolean[flowletCount][];

        for (Flowlet flowlet : workflow)
        {
            final int partitionCount = flowlet.getPartitionCount();
            final int id = flowlet.getId();
            // Arrays are indexed by flowlet id, so each id must lie in 0..flowletCount-1, or the
            // store throws.
            partitionCounts[id] = flowlet.getPartitionCount();

            received[id] = new AtomicLong[partitionCount];
            locks[id] = new Object[partitionCount];
            expectedCounts[id] = new long[partitionCount];
            completed[id] = new boolean[partitionCount];

            for (int partitionID = 0; partitionID < partitionCount; partitionID++)
            {
                received[id][partitionID] = new AtomicLong();
                locks[id][partitionID] = new Object();
                expectedCounts[id][partitionID] = -1;
            }
        }

        pendingUpstream = new AtomicInteger[flowletCount];

        for (int flowletID = 0; flowletID < flowletCount; flowletID++)
        {
            int pending = 0;
            // Counts one report per upstream partition; for example, upstream flowlets with 4 and
            // 2 partitions give 6, and a flowlet with no push dependencies starts at 0.
            for (int upstreamId : dependencies.getPushDependencies(flowletID))
            {
                pending += partitionCounts[upstreamId];
            }
            pendingUpstream[flowletID] = new AtomicInteger(pending);
        }

    }

    /**
     * RuntimeException, YitaException and InterruptedException pass through unchanged; any other
     * checked exception from the tracker is wrapped in StartTrackingException.
     */
    public void startTracking() throws YitaException, InterruptedException
    {
        try
        {
            tracker.beginTracking(this);
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new StartTrackingException(e);
        }
    }

    public void stopTracking() throws YitaException, InterruptedException
    {
        // Shutdown refuses new tasks but lets queued ones finish, and the loop below waits for
        // them, so the tracker is never stopped while a completion task is still running.
        executor.shutdown();

        while (!executor.isTerminated())
        {
            // spin until all queued completion work has run
        }

        try
        {
            tracker.stopTracking();
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new StopTrackingException(e);
        }
    }

    /**
     * Returns the live array, not a copy; a caller sees later updates and can change the
     * controller's state.
     */
    public boolean[][] getCompleted()
    {
        return completed;
    }

    public AtomicLong[][] getReceived()
    {
        return received;
    }

    @Override
    public Workflow getWorkflow()
    {
        return workflow;
    }

    @Override
    public DependencyGraph getDependencyGraph()
    {
        return dependencies;
    }

    private volatile TrackingMatrix trackingMatrix = null;

    /**
     * Double-checked lazy creation on the volatile field: at most one TrackingMatrixImpl is built,
     * and later calls skip the lock.
     */
    @Override
    public TrackingMatrix getTrackingMatrix()
    {
        TrackingMatrix tracker;

        if ((tracker = trackingMatrix) == null)
        {
            synchronized (this)
            {
                if ((tracker = trackingMatrix) == null)
                    tracker = trackingMatrix = new TrackingMatrixImpl(this);
            }
        }
        return (tracker);
    }

    @Override
    public void receivedSentKeys(final int flowletID)
    {
        final FlowletController controller = this;

        // The check is <= 0, so each further report after the count reaches zero also schedules a
        // task; the completed flags stop a partition from completing twice.
        if (pendingUpstream[flowletID].decrementAndGet() <= 0)
        {
            // If the runtime refuses to begin work, no task is scheduled, and this call never
            // evaluates completion.
            if (runtime.tryBeginWork())
            {
                executor.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            FlowletRuntime flowletRuntime = runtime.getFlowletRuntime(flowletID);
                            log.trace("{}: Flowlet {}: all upstream flowlets completed.", yita, flowletID);
                            long[] sentKeyCounts = collectSentKeys(flowletRuntime);
                            int[] partitionIds = flowletRuntime.getPartitionIds();

                            // do we have zero partitions?
                            if (partitionIds.length == 0)
                            {
                                flowletRuntime.complete();
                            }
                            else
                            {
                                for (int partitionID : partitionIds)
                                {
                                    if (!completed[flowletID][partitionID])
                                    {
                                        synchronized (locks[flowletID][partitionID])
                                        {
                                            if (!completed[flowletID][partitionID])
                                            {
                                                // Stored under the lock, so an onKeysReceived call
                                                // that ran earlier and found -1 is covered here by
                                                // comparing with the received total at this moment.
                                                expectedCounts[flowletID][partitionID] = sentKeyCounts[partitionID];

                                                if (expectedCounts[flowletID][partitionID] == received[flowletID][partitionID]
                                                        .get())
                                                {
                                                    completed[flowletID][partitionID] = true;
                                                    try
                                                    {
                                                        completePartition(flowletRuntime, partitionID);
                                                    }
                                                    catch (YitaException | InterruptedException e)
                                                    {
                                                        // Completion failures are handed to the master main
                                                        // thread, because an exception thrown inside the
                                                        // pool thread would never reach a caller.
                                                        controller.yita.throwToMasterMainThread(e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            controller.yita.throwToMasterMainThread(e);
                        }
                        finally
                        {
                            // Runs even after a failure, so every successful tryBeginWork is
                            // paired with exactly one finishWork.
                            controller.runtime.finishWork();
                        }
                    }
                });
            }
        }
    }

    /**
     * Publishes how many keys this partition sent to each downstream partition, one buffer for
     * each push dependent, so the downstream side can later derive its expectedCounts.
     */
    public void onPartitionComplete(PartitionRuntime partitionRuntime)
            throws YitaException, InterruptedException
    {
        log.debug("{}:{}: partition complete received from runtime.", yita, partitionRuntime);

        int flowletId = partitionRuntime.getFlowletId();
        int partitionId = partitionRuntime.getPartitionId();
        int[] pushDependents = dependencies.getPushDependents(flowletId);
        int length = pushDependents.length;

        for (int i = 0; i < length; i++)
        {
            int downstreamId = pushDependents[i];
            // Eight bytes per downstream partition, one long each; for example, 3 downstream
            // partitions with route totals 5, 0 and 2 give a 24-byte buffer that holds [5, 0, 2].
            ByteBuffer buffer = ByteBuffer.allocate(partitionCounts[downstreamId] * 8);
            LongBuffer counts = buffer.asLongBuffer();

            for (int downstreamPartition = 0; downstreamPartition < partitionCounts[downstreamId]; downstreamPartition++)
            {
                long count = sumCounts(flowletId, partitionId, downstreamId, downstreamPartition);

                // A new ByteBuffer is already zero-filled, so skipping zeros leaves 0 there, and
                // the absolute put keeps the position at 0 for the whole buffer.
                if (count > 0)
                    counts.put(downstreamPartition, count);
            }

            try
            {
                tracker.sendSentKeys(flowletId, partitionId, downstreamId, buffer);
            }
            catch (RuntimeException | YitaException | InterruptedException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new SentKeysException(e);
            }
        }
    }

    public void onKeysReceived(int flowletID, int partitionID, long count) throws YitaException, InterruptedException
    {
        // Added before the pending check, so keys that arrive before the upstream totals are known
        // are still counted when those totals are compared later.
        received[flowletID][partitionID].addAndGet(count);

        if (pendingUpstream[flowletID].get() <= 0)
        {
            synchronized (locks[flowletID][partitionID])
            {
                if (!completed[flowletID][partitionID]
                        && expectedCounts[flowletID][partitionID] == received[flowletID][partitionID].get())
                {
                    completed[flowletID][partitionID] = true;
                    FlowletRuntime flowletRuntime = runtime
                            .getFlowletRuntime(flowletID);
                    completePartition(flowletRuntime, partitionID);
                }
            }
        }
    }

    /**
     * A partition without a runtime on this node is skipped without any notice.
     */
    void completePartition(FlowletRuntime flowletRuntime, int partitionID) throws YitaException, InterruptedException
    {
        PartitionRuntime partitionRuntime = flowletRuntime
                .getRuntime(partitionID);

        if (partitionRuntime != null)
            partitionRuntime.notifyUpstreamComplete();
    }

    /**
     * For each upstream flowlet and each of its partitions, fetches the buffer that was sent and
     * reads the long at each local partition id; for example, reports [5,0,2] and [1,1,0] sum to
     * [6,1,2]. Partition ids that are not local stay 0.
     */
    long[] collectSentKeys(FlowletRuntime flowletRuntime) throws YitaException, InterruptedException
    {
        int flowletId = flowletRuntime.getId();
        long[] sentKeyCounts = new long[partitionCounts[flowletId]];

        for (int upstreamId : dependencies.getPushDependencies(flowletId))
        {
            for (int upstreamPartition = 0; upstreamPartition < partitionCounts[upstreamId]; upstreamPartition++)
            {
                ByteBuffer sentKeys = null;
                try
                {
                    sentKeys = tracker.getSentKeys(upstreamId,
                            upstreamPartition, flowletId);
                }
                catch (RuntimeException | YitaException | InterruptedException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new SentKeysException(e);
                }
                LongBuffer buffer = sentKeys.asLongBuffer();
                for (int partitionID : flowletRuntime.getPartitionIds())
                {
                    // An absolute index into the long view, counted from where the buffer stood
                    // when it was returned.
                    long count = buffer.get(partitionID);
                    sentKeyCounts[partitionID] += count;
                }
            }
        }
        return sentKeyCounts;
    }

    /**
     * The per-route counters are kept separately in each worker thread's tracking array, so the
     * total for one route is the sum across all workers.
     */
    long sumCounts(int flowletId, int partitionId, int downstreamId,
                   int downstreamPartition)
    {

        long sum = 0;
        FlowThread[] workers = scheduler.getWorkers();
        for (FlowThread worker : workers)
        {
            sum += worker.getTrackingArray()[flowletId][partitionId][downstreamId][downstreamPartition];
        }
        return sum;
    }

    /**
     * Only the shape is used: TrackingMatrixImpl sizes its cells from worker 0's array and ignores
     * the counts it holds.
     */
    long[][][][] getRouteCounts()
    {
        return scheduler.getWorker(0).getTrackingArray();
    }

    /**
     * Wraps a failure from the tracker's stopTracking, passing this class's logger and the cause
     * to YitaLoggedException.
     */
    static class StopTrackingException extends YitaLoggedException
    {

        StopTrackingException(Throwable e)
        {
            super(log, e);
        }

    }

    /**
     * Wraps a failure from beginTracking in the same way.
     */
    static class StartTrackingException extends YitaLoggedException
    {

        StartTrackingException(Throwable e)
        {
            super(log, e);
        }

    }

    /**
     * Wraps failures from sending or fetching sent-key buffers.
     */
    static class SentKeysException extends YitaLoggedException
    {

        SentKeysException(Throwable e)
        {
            super(log, e);
        }

    }
}
