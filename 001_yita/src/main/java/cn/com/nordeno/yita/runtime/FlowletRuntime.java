/*
 * Tracks, for one flowlet on this slave, how many dependency and dependent notifications of each
 * DependencyType remain, and how many local partitions have finished upstream work or finished
 * entirely. Neighbouring FlowletRuntime objects, found through the JobRuntime and its
 * DependencyGraph, call onDependencySatisfied and onDependentSatisfied on each other through
 * pushDependents and pullDependencies. Registrars that call waitFor are told through addDependency
 * once a count reaches zero. PartitionRuntime objects must be added with addRuntime before start,
 * and their completion calls drive complete, which notifies the listener and then the job runtime
 * exactly once.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DependencyGraph;
import cn.com.nordeno.yita.DependencyType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Tracks the dependency and completion state of a Flowlet's local partitions.
 */
@InterfaceAudience.Private
public class FlowletRuntime {

    /**
     * Callback notified when the local partitions of a flowlet become
     * ready and when the flowlet completes.
     */
    public interface PartitionListener {
        /**
         * Invoked once all {@link DependencyType#ALL} dependents have
         * been satisfied.
         *
         * @param partitions the list of local partitions.
         */
        void onReady(final List<Partition> partitions);

        /**
         * Invoked when the flowlet completes.
         *
         * @param partitions the list of local partitions.
         */
        void onComplete(final List<Partition> partitions);
    }

    static final Logger LOG = LoggerFactory.getLogger(FlowletRuntime.class);

    //====================
    // PULL/PUSH scheduling
    //====================

    final AtomicInteger[] pendingDependencies;

    /**
     * Per DependencyType ordinal, the number of dependent flowlets that have not yet reported
     * through onDependentSatisfied; starts at the graph's dependent count for that type.
     */
    final AtomicInteger[] pendingDependents;

    /**
     * Set on the first pullDependencies call for a type so dependencies are notified only once per
     * type.
     */
    final AtomicBoolean[] dependencyRequested;

    /**
     * Set on the first pushDependents call for a type so dependents are decremented only once,
     * however often completion is reported.
     */
    final AtomicBoolean[] dependentNotified;

    /**
     * Registrars waiting, per type, for the pending dependency count to reach zero; each set is
     * also the lock that orders waitFor against onDependencySatisfied.
     */
    final HashSet<DependencyRegistrar>[] waiters;

    //====================
    // Completion scheduling
    //====================

    private final AtomicInteger upstreamCompleteCount = new AtomicInteger(0);

    /**
     * Counts onPartitionComplete calls; complete() overwrites it with the local partition count.
     */
    private final AtomicInteger completionCount = new AtomicInteger(0);

    private final AtomicInteger initialCount = new AtomicInteger(0);

    private final AtomicBoolean completed = new AtomicBoolean(false);

    //====================
    // Runtime partition instances.
    //====================

    private final PartitionRuntime[] runtimes;

    /**
     * Read-only view over the local partitions, resolved through partitionIds and the registered
     * PartitionRuntime objects.
     */
    private final List<Partition> partitions;

    /**
     * IDs of this flowlet's partitions allocated to this slave, used as indexes into runtimes; may
     * be empty.
     */
    private final int[] partitionIds;

    private final int[] partitionIndexes;

    //====================
    // Other stuff.
    //====================

    private final JobRuntime jobRuntime;

    private final Flowlet flowlet;

    /**
     * Receives onReady when all ALL dependents have reported, and onComplete when the flowlet
     * completes.
     */
    private final PartitionListener listener;

    private final YitaSlave slave;

    public FlowletRuntime(JobRuntime jobRuntime, Flowlet flowlet, PartitionListener listener)
            throws YitaException, InterruptedException {
        if (listener == null || flowlet == null || jobRuntime == null) {
            throw new NullPointerException();
        }

        this.jobRuntime = jobRuntime;
        this.flowlet = flowlet;
        this.listener = listener;

        slave = jobRuntime.getSlave();
        final int flowletId = flowlet.getId();
        final int slaveId = slave.getID();

        partitionIds = jobRuntime.getWorkflow().getPartitionAllocation().getPartitionIDArray(
                slaveId, flowletId);

        // Identity mapping from partition index to partition ID.
        partitionIndexes = new int[flowlet.getPartitionCount()];

        for (int i = 0; i < partitionIndexes.length; ++i) {
            partitionIndexes[i] = i;
        }

        final DependencyGraph graph = jobRuntime.getDependencyGraph();
        final int typeCount = DependencyType.values().length;

        pendingDependencies = new AtomicInteger[typeCount];
        pendingDependents = new AtomicInteger[typeCount];
        dependencyRequested = new AtomicBoolean[typeCount];
        dependentNotified = new AtomicBoolean[typeCount];

        // Every per-type array is indexed by the enum ordinal, and each counter starts at the
        // number of graph edges of that type, so two PUSH dependencies give a PUSH counter of 2.
        for (final DependencyType type : DependencyType.values()) {
            final int typeId = type.ordinal();

            pendingDependencies[typeId] = new AtomicInteger(
                    graph.getDependencies(flowletId, type).length);
            pendingDependents[typeId] = new AtomicInteger(
                    graph.getDependents(flowletId, type).length);
            dependencyRequested[typeId] = new AtomicBoolean(false);
            dependentNotified[typeId] = new AtomicBoolean(false);
        }

        waiters = createWaitSets();

        runtimes = new PartitionRuntime[flowlet.getPartitionCount()];

        // Maps list index i to partition ID partitionIds[i] and then to that runtime's Partition,
        // so with partitionIds {3, 5} get(0) returns the partition of runtimes[3]; runtimes is
        // read on each call, so entries added later are seen.
        partitions = new AbstractList<Partition>() {
            public Partition partitionAt(int partitionIndex) {
                return runtimes[partitionIds[partitionIndex]].getPartition();
            }

            @Override
            public int size() {
                return partitionIds.length;
            }

            @Override
            public Partition get(int partitionIndex) {
                return partitionAt(partitionIndex);
            }
        };

        // Registers this runtime with the job runtime.
        jobRuntime.addFlowletRuntime(this);
    }

    public final Flowlet getFlowlet() {
        return flowlet;
    }

    public final int getId() {
        return flowlet.getId();
    }

    public final JobRuntime getJobRuntime() {
        return jobRuntime;
    }

    public final int[] getPartitionIds() {
        return partitionIds;
    }

    /**
     * Returns the runtime stored under a partition ID, or null when the ID is out of range or no
     * runtime has been added for it.
     */
    public final PartitionRuntime getRuntime(final int partitionId) {
        if(0 <= partitionId && partitionId < runtimes.length) {
            return runtimes[partitionId];
        }
        return null;
    }

    final PartitionRuntime[] getRuntimes() {
        return runtimes;
    }

    /**
     * Stores a runtime in the slot of its partition ID; the range check is only an assert, active
     * with -ea, while a second runtime for the same ID always fails with AssertionError.
     */
    final void addRuntime(PartitionRuntime runtime) {
        assert (runtime != null);

        final int partitionId = runtime.getPartitionId();
        assert (0 <= partitionId && partitionId < runtimes.length);

        if (runtimes[partitionId] != null) {
            throw new AssertionError(flowlet + ": duplicate runtime for partition " + partitionId);
        }

        runtimes[partitionId] = runtime;
    }

  /**
   * Returns true when the registrar was queued and will later receive addDependency(this, type),
   * false when no dependency of that type is pending and the caller can go on.
   */
  public final boolean waitFor(final DependencyType type, final DependencyRegistrar registrar) {
        final int typeId = type.ordinal();

        // The first check avoids taking the lock when nothing is pending.
        if (pendingDependencies[typeId].get() > 0) {
            synchronized (waiters[typeId]) {
                // Rechecked under the lock because onDependencySatisfied may have dropped the
                // count to zero and emptied the set after the first check; adding here then would
                // leave the registrar never notified.
                if (pendingDependencies[typeId].get() <= 0) {
                    return false;
                }
                waiters[typeId].add(registrar);
            }

            // The registrar is notified once the dependencies are satisfied.
            return true;
        }
        return false;
    }

    /**
     * On the first call per type only, tells every dependency flowlet of that type that this
     * dependent is satisfied, decrementing their pendingDependents.
     */
    final void pullDependencies(final DependencyType type) {
        if (dependencyRequested[type.ordinal()].compareAndSet(false, true)) {
            for (int dependencyId : jobRuntime.getDependencyGraph().getDependencies(this.getId(), type)) {
                jobRuntime.getFlowletRuntime(dependencyId).onDependentSatisfied(type);
            }
        }
    }

    /**
     * On the first call per type only, decrements pendingDependencies of every dependent flowlet
     * of that type, which may release its waiters.
     */
    final void pushDependents(final DependencyType type) {
        if (dependentNotified[type.ordinal()].compareAndSet(false, true)) {
            for (int dependentId : jobRuntime.getDependencyGraph().getDependents(this.getId(), type)) {
                jobRuntime.getFlowletRuntime(dependentId).onDependencySatisfied(type);
            }
        }
    }

    /**
     * Called once per dependency; only the call that brings the count to exactly zero notifies, so
     * with two dependencies the second call hands each waiter this runtime and clears the set.
     */
    final void onDependencySatisfied(final DependencyType type) {
        assert (type != null);

        final int typeId = type.ordinal();

        final int outstandingCount = pendingDependencies[typeId].decrementAndGet();

        if (outstandingCount == 0) {
            // Notify and clear the registered waiters.
            synchronized (waiters[typeId]) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{}: {}: {}: dependencies satisfied.", slave, type, this);
                }

                for (final DependencyRegistrar reg : waiters[typeId]) {
                    reg.addDependency(this, type);
                }

                waiters[typeId].clear();
            }
        }
    }

    /**
     * Counts down dependents of the given type; only the ALL type reaching zero triggers onReady
     * with the local partitions.
     */
    final void onDependentSatisfied(final DependencyType type) {
        assert (type != null);

        final int typeId = type.ordinal();

        final int notificationCount = pendingDependents[typeId].decrementAndGet();

        // Only notify the listener if it is waiting on all dependents.
        if (notificationCount == 0 && DependencyType.ALL.equals(type)) {
            listener.onReady(partitions);
        }
    }

    /**
     * Each local partition ID is started directly, so addRuntime must already have filled every
     * one of those slots.
     */
    final void start() throws YitaException, InterruptedException {
        // An initial flowlet with no local partitions would never get a partition completion, so
        // it is completed here.
        if (flowlet.isInitial() && partitionIds.length <= 0) {
            LOG.debug("{}: {}: initial flolwet completing pre-emptively.", slave, this);
            // An initial flowlet without local partitions completes immediately.
            complete();
        } else {
            LOG.debug("{}: {}: starting...", slave, this);

            for (final int partitionId : partitionIds) {
                runtimes[partitionId].start();
            }
        }
    }

    /**
     * Once upstream-complete notifications reach the local partition count, for example the third
     * call with three local partitions, dependents are released for PULL; later calls reach
     * pushDependents again but its flag stops repeats.
     */
    final void onUpstreamComplete(final PartitionRuntime runtime) {
        LOG.debug("{}: {}: received upstream complete notification: {}", slave, this, runtime);

        if (upstreamCompleteCount.incrementAndGet() >= partitionIds.length) {
            pushDependents(DependencyType.PULL);
        }
    }

    /**
     * Completes the flowlet when completed partitions reach the local partition count; with no
     * local partitions the first call already does so.
     */
    final void onPartitionComplete(final PartitionRuntime runtime) {
        final int partitionCount = partitionIds.length;

        if (runtime == null) {
            throw new NullPointerException();
        }

        LOG.debug("{}: {}: received completion notification: {}", slave, this, runtime);

        if (completionCount.incrementAndGet() >= partitionCount) {
            LOG.debug("{}: {}: all partitions complete.", slave, this);
            complete();
        }
    }

    @InterfaceAudience.Private
    public final void complete() {
        // The compare-and-set lets only the first caller, whether from counting or a forced call,
        // run the notifications.
        if (completed.compareAndSet(false, true)) {
            LOG.debug("{}: {}: complete.", slave, this);

            // Ensure that the completion count has been appropriately set,
            // also when completion is forced.
            completionCount.set(partitionIds.length);

            // Notify the listener, then the job runtime.
            listener.onComplete(partitions);
            jobRuntime.onCompletion(this);
        }
    }

    final boolean isComplete() {
        return completed.get();
    }

    /**
     * Arrays of a generic type cannot be created with new, so the array is built reflectively with
     * an unchecked cast and filled with one empty set per DependencyType.
     */
    private final HashSet<DependencyRegistrar>[] createWaitSets() {
        final int typeCount = DependencyType.values().length;
        @SuppressWarnings("unchecked")
        final HashSet<DependencyRegistrar>[] newArray = (HashSet<DependencyRegistrar>[]) Array.newInstance(
                HashSet.class, typeCount);

        for (int i = 0; i < typeCount; ++i) {
            newArray[i] = new HashSet<DependencyRegistrar>();
        }

        return newArray;
    }

    /**
     * Renders as the flowlet's text followed by ":RUNTIME".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(flowlet).append(':').append("RUNTIME");
        return sb.toString();
    }
}
