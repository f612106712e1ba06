package cn.com.nordeno.yita.store;

import cn.com.nordeno.yita.AllocationType;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.PartitionAllocation;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.exceptions.ContainerConstraintException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container encapsulates an external data store or other sharable,
 * distributed resource and provides a pointer to the master {@link
 * ContainerPartition}.
 */
@InterfaceAudience.Public
public abstract class Container<C extends ContainerPartition> {

    static final Logger LOG = LoggerFactory.getLogger(Container.class);

    /**
     * Shared by all Containers. ContainerAllocation equality is by uuid, so slots survive across
     * runs for as long as their entry remains.
     */
    static final ConcurrentHashMap<ContainerAllocation, PartitionSlots> slotsByAllocation =
            new ConcurrentHashMap<ContainerAllocation, PartitionSlots>();
    private Type type;
    private ContainerAllocation allocation = null;
    /**
     * Volatile so that a partition set by one thread is seen by readers of
     * isMasterPartitionAvailable without locking.
     */
    private volatile C masterPartition = null;
    private boolean discardScheduled = false;
    private boolean discardOnCleanup = false;
    /**
     * Set to false in attachStore and back to true in detachStore; DiscardListener drops slots
     * only while it is true.
     */
    private boolean attached = true;

    /**
     * @param type the container type
     */
    protected Container(Type type) {
        if (type == null) {
            throw new NullPointerException();
        }
        this.type = type;
    }

    /**
     * Returns the container type
     *
     * @return the type
     */
    public final Type getType() {
        return this.type;
    }

    /**
     * @return the flowlet allocation type required by this Container's
     * configuration
     */
    public final AllocationType getRequiredAllocationType() {
        return this.type.getAllocationType();
    }

    /**
     * @return the number of partitions required by this containers configuration,
     * or -1 if it can support any number if configured allocation
     */
    public final int getRequiredPartitionCount() {
        // A count fixed by the type wins (1 for MASTER); otherwise the allocation length is used,
        // and -1 means any count.
        if (this.type.getRequiredPartitionCount() > 0) {
            return this.type.getRequiredPartitionCount();
        }
        if (this.allocation != null) {
            return this.allocation.getPartitionCount();
        }
        return -1;
    }

    /**
     * Method to check compatibility
     *
     * @param partitionCount requested number of partitions
     * @return true if supports given partitions, otherwise false
     */
    public final boolean isCompatiblePartitionCount(int partitionCount) {
        int requiredPartitionCount = getRequiredPartitionCount();
        // A negative request or an unconstrained container always matches; requesting 4 when 1 is
        // required gives false.
        return partitionCount < 0 ? true :
                requiredPartitionCount < 0 ? true :
                        partitionCount == requiredPartitionCount;
    }

    final ContainerAllocation getAllocation() {
        return this.allocation;
    }

    /**
     * Schedules this Container to be discarded when the Workflow starts;
     * same as {@link #scheduleDiscardOnStart(Workflow)}.
     *
     * @param workflow the Workflow to receive the discard event; must not be
     *                 executing
     * @return true if this Container is persistent, otherwise false
     */
    public boolean scheduleDiscard(final Workflow workflow) {
        return scheduleDiscardOnStart(workflow); // default to discardOnStart
    }

    /**
     * Marks this Container as discarded on start, and returns true if that
     * operation succeeded; i.e. if this Container was persistent.
     *
     * @param workflow the Workflow to receive the discard event
     */
    public boolean scheduleDiscardOnStart(final Workflow workflow) {
        // Must be called before execution, since the listener has to be registered in time to
        // receive prepare.
        if (workflow.isExecuting()) {
            throw new IllegalStateException(); // discard must be scheduled before execution
        }
        if (!type.isPersistent()) {
            return false;
        }
        // Both flags are checked so that scheduling both discard kinds registers only one
        // listener; detachStore resets the flags for the next cycle.
        if (!discardScheduled && !discardOnCleanup) {
            new DiscardListener(workflow);
        }
        discardScheduled = true;
        return true;
    }

    /**
     * Marks this Container as discarded on cleanup, and returns true if that
     * operation succeeded; i.e. if this Container was persistent.
     *
     * @param workflow the Workflow to receive the discard event
     */
    public boolean scheduleDiscardOnCleanup(final Workflow workflow) {
        if (workflow.isExecuting()) {
            throw new IllegalStateException(); // discard must be scheduled before execution
        }
        // Transient Containers set no flag and register no listener.
        if (!type.isPersistent()) {
            return false;
        }
        if (!discardScheduled && !discardOnCleanup) {
            new DiscardListener(workflow);
        }
        discardOnCleanup = true;
        return true;
    }

    /**
     * Creates the {@link ContainerPartition} for the given partition id.
     *
     * @param partitionId the parent {@link Partition#getId()}
     * @return concrete {@link ContainerPartition}
     * @see #createPartitions(List, int)
     */
    protected abstract C newPartition(int partitionId);

    /**
     * @return true if master partition is available for caller to consume
     * records from master container.
     */
    public boolean isMasterPartitionAvailable() {
        return masterPartition != null;
    }

    /**
     * [MASTER_TYPE only] Get master partition for this master container.
     *
     * @return master partition instance of this container.
     */
    @InterfaceAudience.Private
    protected C getMasterPartition() {
        return this.masterPartition;
    }

    /**
     * [MASTER_TYPE only] Set master partition for this master container.
     *
     * @param partition the master partition, or null to unset it
     */
    @InterfaceAudience.Private
    protected final void setMasterPartition(C partition) {
        LOG.debug("{}: setting master container partition: {}", this, partition);
        this.masterPartition = partition;
    }

    /*package-private*/
    final void attachStore(Store<C> store) {
        if (type.isPersistent()) {
            // Created once and kept across attaches so that its uuid, and therefore the slots
            // keyed by it, persist between runs.
            if (allocation == null) {
                allocation = new ContainerAllocation();
            }
            assert allocation != null;
            int flowletId = store.getId();
            PartitionAllocation streamPartitionAllocation = store.getWorkflow().getPartitionAllocation();
            // Stores a copy of the Workflow's allocation for this Store's id.
            allocation.setAllocation(streamPartitionAllocation.getAllocation(flowletId));
        }
        // The master partition is unavailable during a run; resetPartitions sets it again on
        // cleanup.
        attached = false;
        setMasterPartition(null);
    }

    /**
     * Assigns a {@link ContainerPartition} to each of the given partitions.
     * Persistent Containers reuse their shared partitions unless a discard is
     * scheduled; transient ones always create new partitions.
     *
     * @param partitions the created partition instances
     * @param capacity   the partition count of the Store
     */
    final void createPartitions(List<Partition> partitions, int capacity) {
        assert partitions != null;
        if (type.isPersistent()) {
            assert allocation != null;
            // Persistent partitions come from the shared slots; retrievePartition creates a new
            // one only when the slot is empty or a discard on start is scheduled.
            final PartitionSlots ss = PartitionSlots.forContainer(this);
            for (Partition p : partitions) {
                assert(p instanceof Store.StorePartition);
                ((Store.StorePartition)p).setContainerPartition(ss.retrievePartition(this, p.getId()));
            }
        }
        else {
            // Transient Containers get a new partition for every id on every prepare.
            for (Partition p : partitions) {
                assert(p instanceof Store.StorePartition);
                ((Store.StorePartition)p).setContainerPartition(newPartition(p.getId()));
            }
        }
    }

    /**
     * Called on cleanup of the Store. Sets the master partition of a MASTER
     * Container and drops the shared partitions if a discard on cleanup is
     * scheduled.
     *
     * @param partitions the Store's partitions
     * @param capacity   the partition count of the Store
     * @see #scheduleDiscard(Workflow)
     * @see #scheduleDiscardOnStart(Workflow)
     * @see #scheduleDiscardOnCleanup(Workflow)
     */
    final void resetPartitions(List<Partition> partitions, int capacity) {
        // Only the partition with id 0 becomes the master partition; if none is in the list, the
        // previous value stays.
        if(getType() == Type.MASTER) {
            //pick up the partition 0
            for(Partition p : partitions) {
                if(p.getId() == 0) {
                    assert (p instanceof Store.StorePartition);
                    setMasterPartition((C)((Store.StorePartition)p).getContainerPartition());
                }
            }
        }
        if (allocation != null) {
            // Uses the same lock that PartitionSlots.forContainer holds while creating slots.
            synchronized (this) {
                // Only a discard on cleanup empties the slots here; a discard on start is handled
                // in retrievePartition and DiscardListener.prepare.
                if (discardOnCleanup) {
                    PartitionSlots ss = slotsByAllocation.get(allocation);
                    if (ss != null) {
                        ss.discardPartitions(partitions);
                    }
                }
            }
        }
    }

    /* package-private */
    final void detachStore(Store<C> store) {
        if (discardOnCleanup) {
            if (allocation != null) {
                // The uuid is kept and only the array is cleared, so getPartitionCount returns -1
                // until the next attach.
                allocation.clearAllocation();
            }
        }
        // reset the discard flags
        discardScheduled = false;
        discardOnCleanup = false;
        attached = true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(type);
        sb.append(" ");
        // Falls back to the identity string until an allocation exists.
        sb.append(allocation != null ? allocation.uuid : super.toString());
        sb.append(']');
        return sb.toString();
    }

    @InterfaceAudience.Public
    public enum Type {
        /**
         * A count of -1 means the type does not fix the partition count; MASTER requires exactly
         * one.
         */
        PERSISTENT(true, AllocationType.SLAVE, -1),
        TRANSIENT(false, AllocationType.SLAVE, -1),
        MASTER(true, AllocationType.MASTER, 1);
        private final boolean persistent;
        private final AllocationType allocationType;
        private final int requiredPartitionCount;

        private Type(boolean persistent, AllocationType allocation, int partitionCount) {
            assert(allocation != null);
            this.persistent = persistent;
            this.allocationType = allocation;
            this.requiredPartitionCount = partitionCount;
        }

        /**
         * @return the default Container Type to be used in Stores or Communicates
         * when no type is explicitly specified
         */
        public static final Type getDefault() {
            return TRANSIENT;
        }

        /**
         * Fetch persistent.
         *
         * @return persistent
         */
        public final boolean isPersistent() {
            return persistent;
        }

        /**
         * @return the allocation type of Stores associated with this Container
         */
        public final AllocationType getAllocationType() {
            return this.allocationType;
        }

        /**
         * @return the number of partitions required by this Container's Type
         */
        public final int getRequiredPartitionCount() {
            return requiredPartitionCount;
        }
    }

    /**
     * Identifies a persistent Container and holds the partition allocation
     * assigned to it by its Store.
     */
    @InterfaceAudience.Private
    static class ContainerAllocation {
        /**
         * Identity rests on this uuid rather than on the array, so changing the allocation never
         * moves the map key.
         */
        private final String uuid = UUID.randomUUID().toString();
        private int[] allocation;

        /**
         * @param streamPartitionAllocation the allocation being assigned to a Store
         *                                  for this Container.
         * @throws ContainerConstraintException if the given allocation is different
         * than an allocation already assigned.
         */
        final void checkAllocation(int[] streamPartitionAllocation) throws ContainerConstraintException {
            // Passes when no allocation has been assigned yet; after that, the arrays must be
            // equal element by element.
            if (allocation != null && !Arrays.equals(streamPartitionAllocation, allocation)) {
                throw new ContainerConstraintException(
                        "expected: " + Arrays.toString(allocation) + " actual: " + Arrays.toString(streamPartitionAllocation));
            }
        }

        /**
         * @param streamPartitionAllocation the allocation being assigned to a Store
         *                                  for this container; replaces any
         *                                  different allocation.
         */
        final void setAllocation(int[] streamPartitionAllocation) {
            if (allocation == null || !Arrays.equals(streamPartitionAllocation, allocation)) {
                // Stores a copy, so later changes to the caller's array do not affect it.
                allocation = Arrays.copyOf(streamPartitionAllocation, streamPartitionAllocation.length);
            }
        }

        final void clearAllocation() {
            allocation = null;
        }

        /**
         * @return The number of Store partitions assigned to this Container The
         * implementation returns -1 if this Container is not yet assigned to a
         * {@link Store}.
         */
        final int getPartitionCount() {
            // -1 before the first assignment and after clearAllocation.
            return allocation == null ? -1 : allocation.length;
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ContainerAllocation) {
                return uuid.equals(((ContainerAllocation) obj).uuid);
            }
            return false;
        }

        @Override
        public String toString() {
            return "id:" + uuid;
        }
    }

    /**
     * Holds the shared {@link ContainerPartition} instances of a persistent
     * {@link Container}, one slot per partition id.
     */
    private static class PartitionSlots {
        private final ContainerPartition[] partitions;

        /**
         * Constructs a set of empty slots.
         *
         * @param partitions the total number of slots
         */
        private PartitionSlots(int partitions) {
            // The slot count is fixed here, at creation.
            this.partitions = new ContainerPartition[partitions];
        }

        private static PartitionSlots forContainer(Container<?> sc) {
            // Locked on the container so that concurrent callers for the same Container share one
            // slots object.
            synchronized (sc) {
                PartitionSlots ss = slotsByAllocation.get(sc.allocation);
                if (ss == null) {
                    ss = new PartitionSlots(sc.getRequiredPartitionCount());
                    slotsByAllocation.put(sc.allocation, ss);
                }
                return ss;
            }
        }

        private final <C extends ContainerPartition> C retrievePartition(Container<C> sc, int index) {
            LOG.trace("{}: retrieving: {}: {}: discarding: {}", this, index, partitions[index], sc.discardScheduled);
            // A scheduled discard replaces the stored partition, so later runs get the new one.
            if (partitions[index] == null || sc.discardScheduled) {
                partitions[index] = sc.newPartition(index);
            }
            @SuppressWarnings("unchecked")
            C p = (C)partitions[index];
            return p;
        }

        private final void discardPartitions(List<Partition> partitions) {
            for (Partition p : partitions) {
                int i = p.getId();
                // Ids outside the slot range are ignored.
                if (0 <= i && i < this.partitions.length) {
                    this.partitions[i] = null;
                }
            }
        }
    }

    /**
     * Registers itself with the Workflow on construction.
     */
    private final class DiscardListener extends Workflow.Listener {
        private DiscardListener(Workflow workflow) {
            this.addToWorkflow(workflow);
        }

        @Override
        protected void cleanup(Workflow workflow) {
            // Removing the whole slots entry makes the next createPartitions start with empty
            // slots.
            if (attached) {
                if (discardOnCleanup) {
                    if (allocation != null) {
                        Container.slotsByAllocation.remove(allocation);
                    }
                }
            }
        }

        @Override
        protected void prepare(Workflow workflow) {
            if (attached) {
                if (discardScheduled) {
                    if (allocation != null) {
                        Container.slotsByAllocation.remove(allocation);
                    }
                }
            }
        }
    }
}
