package cn.com.nordeno.yita.store.single;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.ContainerPartition;

/**
 * A SPECIALIZED CONTAINER PARTITION FOR {@link ValueContainer}.
 *
 * @see ValueStore
 */
@InterfaceAudience.Public
public abstract class ValueContainerPartition<T> extends ContainerPartition {

    /** CONSTRUCTS A CONTAINER PARTITION. */
    protected ValueContainerPartition(int id) {
        // PartitionValueContainer treats a null value as empty, so there isEmpty() is true exactly
        // when get() returns null.
        super(id);
    }

    /**
     * Returns {@code true} if no values have been stored on this partition of value container yet,
     * {@code false} otherwise.
     */
    public abstract boolean isEmpty();

    /** Sets the value currently held on the partition. */
    public abstract void set(T value);

    /** Returns the value currently held on the partition. */
    public abstract T get();

    /** Clears the value currently held on the partition. */
    public abstract void clear();
}
