package cn.com.nordeno.yita.store;

import cn.com.nordeno.yita.AllocationType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.ValidationException;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.annotations.WorkflowCallbacks;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.exceptions.ContainerConstraintException;
import cn.com.nordeno.yita.store.exceptions.ContainerOversubscribedException;
import cn.com.nordeno.yita.store.exceptions.NoContainerException;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a {@link Flowlet} whose operations pertain to the
 * storage or retrieval of data into an external Container.
 *
 * @see Container
 * @see ContainerPartition
 */
@InterfaceAudience.Public
public abstract class Store<C extends ContainerPartition> extends Flowlet {

    protected static final Logger LOG = LoggerFactory.getLogger(Store.class);

    private final Container<C> container;

    /**
     * @param container the Container that will be accessed by this Store
     */
    protected Store(Container<C> container) {
        if (container == null) {
            throw new NullPointerException();
        }
        this.container = container;
        // Both values come from the Container; the partition count may be -1 when the Container
        // fixes none.
        this.partitionCount = container.getRequiredPartitionCount();
        this.allocationType = container.getRequiredAllocationType();
    }

    /**
     * A flowlet may not share a Container with another flowlet. If a user uses the same Container in
     * two Stores, this logic of validate will throw an exception out.
     *
     * @throws ContainerOversubscribedException If a Container is used by more than one Store in a Workflow.
     * @throws NoContainerException
     */
    @WorkflowCallbacks.StaticValidation
    public static void validate(Workflow workflow) throws NoContainerException, ContainerOversubscribedException {
        // Compares Containers by reference, so only the same instance counts as shared.
        Map<Container<?>, Store<?>> containerUsage =
                new IdentityHashMap<Container<?>, Store<?>>(workflow.getFlowletCount());
        for (Flowlet flowlet : workflow) {
            if (flowlet instanceof Store<?>) {
                Store<?> ds = (Store<?>) flowlet;
                Container<?> container = ds.getContainer();
                Store<?> previous = containerUsage.get(container);
                if (previous != null) {
                    throw new ContainerOversubscribedException(container + " in use by both " + previous + " and " + ds);
                }
                containerUsage.put(container, ds);
            }
        }
    }

    /**
     * Checks this Store against its Container: against the Container's
     * allocation if it has one, otherwise against the required allocation
     * type and partition count.
     *
     * @throws ValidationException e if validation fails
     */
    @Override
    protected void validate() throws ValidationException {
        // Once a Container has an allocation, the Store's allocation must match it exactly, and
        // the type and count checks are skipped.
        final Container.ContainerAllocation sa = container.getAllocation();
        if (sa != null) {
            sa.checkAllocation(getWorkflow().getPartitionAllocation().getAllocation(getId()));
        } else {
            if (getAllocationType() != container.getRequiredAllocationType()) {
                throw new ContainerConstraintException(this + " illegal allocation type: "
                        + getAllocationType() + " container requires: " + container.getRequiredAllocationType());
            }
            if (!container.isCompatiblePartitionCount(getPartitionCount())) {
                throw new ContainerConstraintException(this + " illegal partition count: "
                        + getPartitionCount() + " container requires: " + container.getRequiredPartitionCount());
            }
        }
    }

    /**
     * @return default Store name
     */
    @Override
    public String getDefaultName() {
        return "Store";
    }

    /**
     * Return the Container managed by a Store
     *
     * @return the container implementor instance
     */
    public Container<C> getContainer() {
        return container;
    }


    @Override
    public Store<C> setPartitionCount(int count) {
        // Rejects counts the Container cannot take, before the superclass records them.
        if (!container.isCompatiblePartitionCount(count)) {
            throw new IllegalArgumentException("illegal partition count: "
                    + count + " required count: " + container.getRequiredPartitionCount());
        }
        return (Store<C>) super.setPartitionCount(count);
    }

    /**
     * Not supported for Store instances; the allocation type is taken from
     * the Container.
     */
    @Override
    protected final Store<C> setAllocationType(AllocationType allocationType) {
        // Final and always throwing, so the allocation type can only come from the Container
        // through the constructor.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a new partition for the given partition id
     *
     * @param id the partition id
     * @return the <tt>{@link StorePartition}</tt> parent instance
     */
    @Override
    protected StorePartition newPartition(int id) {
        return new StorePartition(id);
    }

    /**
     * attaches this Store to the associated {@link Container}
     *
     * @see Container#attachStore(Store)
     */
    @Override
    protected void initialize() {
        super.initialize();
        // The Store is initialized first, then attached; deinitialize undoes these steps in
        // reverse order.
        container.attachStore(this);
    }

    /**
     * assigns the container partitions to the given partitions
     *
     * @see Container#createPartitions(List, int)
     */
    @Override
    protected void prepare(List<Partition> partitions) {
        super.prepare(partitions);
        // Container partitions are assigned only after the superclass has prepared the partitions.
        container.createPartitions(partitions, getPartitionCount());
    }

    /*
     * Releases the container partitions of transient containers.
     */
    @Override
    protected void dependentsComplete(final List<Partition> stores) {
        // Only transient partitions are released here; persistent ones stay in the shared slots
        // for the next run.
        if (!container.getType().isPersistent()) {
            for (Partition store : stores) {
                assert(store instanceof Store.StorePartition);
                StorePartition sp = (StorePartition)store;
                sp.releaseContainerPartition();
            }
        }
        super.dependentsComplete(stores);
    }

    /**
     * resets the container partitions, discarding them if that is scheduled.
     *
     * @see Container#resetPartitions(List, int)
     */
    @Override
    protected void cleanup(List<Partition> partitions) {
        // The Container resets, including any discard on cleanup, before the superclass cleanup
        // runs.
        container.resetPartitions(partitions, getPartitionCount());
        super.cleanup(partitions);
    }

    /*
     * detaches this store from its container
     */
    @Override
    protected void deinitialize() {
        container.detachStore(this);
        super.deinitialize();
    }

    /**
     * <tt>StorePartition</tt> is a partition of a Store that holds one
     * {@link ContainerPartition} of the Store's {@link Container}.
     */
    public class StorePartition extends Partition {

        /**
         * Volatile because the release and cleanup methods read it outside the lock before
         * checking it again inside.
         */
        private volatile C containerPartition;

        protected StorePartition(int id) {
            super(Store.this, id);
        }

        /**
         * downcast the parent Store
         *
         * @return the Store which is parent of this partition instance
         */
        @Override
        public Store<C> getFlowlet() {
            return (Store<C>) super.getFlowlet();
        }

        public C getContainerPartition() {
            ContainerPartition partition = this.containerPartition;
            if (partition == null) {
                // Raised before the first set and after releaseContainerPartition.
                throw new IllegalStateException(); // partition removed or not yet set
            }
            return (C)partition;
        }

        final void setContainerPartition(C partition) {
            if (partition == null) {
                throw new NullPointerException();
            }
            // A partition can be set only while none is held.
            if (this.containerPartition != null) {
                throw new IllegalStateException(); // partition already set
            }
            this.containerPartition = partition;
        }

        /*
         * Cleans up the container partition and makes it unavailable; only
         * one caller performs the cleanup.
         */
        final void releaseContainerPartition() {
            // The check is repeated under the lock so that cleanup runs once even when several
            // callers race.
            if (containerPartition != null) {
                synchronized (this) {
                    if (containerPartition != null) {
                        containerPartition.cleanup();
                        containerPartition = null;
                    }
                }
            }
        }

        @Override
        protected void upstreamComplete() {
            Store<C> store = getFlowlet();
            // Raises IllegalStateException if the container partition has already been released.
            C cp = getContainerPartition();
            store.postProcess(cp);
            super.upstreamComplete();
        }

        @Override
        protected void cleanup() {
            // Unlike the release method this keeps the reference, so persistent partitions stay
            // held; a partition already released is skipped.
            if (containerPartition != null) {
                synchronized (this) {
                    if (containerPartition != null) {
                        containerPartition.cleanup();
                    }
                }
            }
            super.cleanup();
        }

    }

    /**
     * A callback invoked when the upstream of a partition is complete.
     *
     * @param containerPartition ContainerPartition
     */
    protected void postProcess(C containerPartition) {
        // user can override
    }
}
