package cn.com.nordeno.yita.store;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * ContainerPartition is a base class for one partition of a concrete
 * {@link Container} implementation. It is up to the implementation how to
 * treat partition data within the prepare and cleanup methods.
 */
@InterfaceAudience.Public
public abstract class ContainerPartition {

    private final int partitionId;

    protected ContainerPartition(int partitionId) {
        // Ids start at 0; a negative id raises IllegalStateException.
        if (partitionId < 0) {
            throw new IllegalStateException();
        }
        this.partitionId = partitionId;
    }

    public final int getPartitionId() {
        return partitionId;
    }

    protected void prepare() {
        // user can override
    }

    /**
     * Store.StorePartition calls this on release and on cleanup of its partition.
     */
    protected void cleanup() {
        // user can override
    }

    @Override
    public String toString() {
        return super.toString() + "[" + partitionId + "]";
    }
}
