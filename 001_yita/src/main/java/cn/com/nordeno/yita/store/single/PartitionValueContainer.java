package cn.com.nordeno.yita.store.single;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;

/**
 * @see ValueStore
 */
@InterfaceAudience.Public
public class PartitionValueContainer<T> extends ValueContainer<T> {

    /**
     * Constructs a value container by specifying both type of this container and class of the
     * contained value.
     *
     * @param type       the type of this container
     * @param valueClass the value's class
     */
    public PartitionValueContainer(Container.Type type, Class<T> valueClass) {
        super(type, valueClass);
    }

    /**
     * Constructs a value container by specifying only the contained value's class.
     * <p/>
     * The type of this container is {@link Container.Type#getDefault()}
     *
     * @param valueClass the value's class
     */
    public PartitionValueContainer(Class<T> valueClass) {
        super(Container.Type.getDefault(), valueClass);
    }

    @Override
    protected ValueContainerPartition<T> newPartition(int partitionId) {
        // Each partition gets its own anonymous instance with its own field, so a value set on one
        // partition is never visible through another.
        return new ValueContainerPartition<T>(partitionId) {
            // Volatile so a value set on one thread is seen by readers on other threads. Null
            // doubles as the empty marker.
            private volatile T stored;

            @Override
            public boolean isEmpty() {
                return stored == null;
            }

            @Override
            public T get() {
                return stored;
            }

            @Override
            public void set(T value) {
                // Setting null leaves the partition reporting empty, just as clear() does.
                stored = value;
            }

            @Override
            public void clear() {
                stored = null;
            }
        };
    }
}
