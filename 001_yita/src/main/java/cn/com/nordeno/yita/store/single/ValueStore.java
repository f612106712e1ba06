package cn.com.nordeno.yita.store.single;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PullSlot;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Store;

import java.io.IOException;

/**
 * A STORE OF A SINGLE VALUE.
 *
 * @param <T> the type of this store's value
 */
@InterfaceAudience.Public
public class ValueStore<T> extends Store<ValueContainerPartition<T>> {

    /** THE UNIQUE OUTPUT PORT FOR OUTPUT THE NON-PARTITION-LOCAL VALUE. */
    private final ProducerPushPort<NullReference, T> outPort =
            add(new ValueContainer.SymmetricProducerPushPort<NullReference, T>() {

                @Override
                public void produce(T t, DedicatedFlow<NullReference, T> flow) throws IOException {
                    // The key is always NullReference.INSTANCE. t is the partition value read when
                    // the producer was created, and it may be null.
                    flow.push(NullReference.INSTANCE, t);
                }
            });

    /** THE UNIQUE INPUT SLOT FOR SINKING THE NON-PARTITION-LOCAL VALUE. */
    private final PushSlot<NullReference, T> setSlot =
            add(new ValueContainer.SymmetricPushSlot<NullReference, T>() {

                @Override
                protected void accept(NullReference nullReference, T t,
                                      ValueContainerPartition<T> partition) throws IOException {
                    // The key is ignored and each push overwrites the partition's value, so the
                    // last pair pushed wins.
                    partition.set(t);
                }
            });

    /** THE UNIQUE INPUT SLOT FOR GETTING THE NON-PARTITION-LOCAL VALUE. */
    private final PullSlot<NullReference, T> getSlot =
            add(new ValueContainer.SymmetricPullSlot<NullReference, T>() {

                @Override
                protected T retrieve(NullReference nullReference,
                                     ValueContainerPartition<T> partition) throws IOException {
                    // The key is ignored. The result is null when the partition is empty.
                    return partition.get();
                }
            });

    /**
     * Constructs a value store by specifying the class of the value to be stored.
     *
     * @param valueClass the class of the value to be stored
     */
    public ValueStore(Class<T> valueClass) {
        // Store's constructor runs before the port and slot fields above are initialised and
        // passed to add().
        super(new PartitionValueContainer<T>(valueClass));
    }

    /**
     * Constructs a value store by using the given container.
     *
     * @param container the container to which the store binds
     */
    public ValueStore(ValueContainer<T> container) {
        super(container);
    }

    /**
     * Returns the output port for outputting the non-partition-local value.
     * <p/>
     * The produced pair has a {@link NullReference} key and the partition-local value as its
     * value.
     */
    public final ProducerPushPort<NullReference, T> out() {
        return outPort;
    }

    /**
     * Returns the input slot used to set the non-partition-local value.
     * <p/>
     * When pushing a pair {@code <k, v>} into a partition p, the value {@code v} is set to
     * partition p's local value, and the key {@code k} is ignored.
     */
    public final PushSlot<NullReference, T> set() {
        return setSlot;
    }

    /**
     * Returning the input slot used to get the non-partition-local value.
     * <p/>
     * When retrieving out a value based on key {@code k} from a partition p, p's local value is
     * returned, and {@code k} is ignored.
     */
    public final PullSlot<NullReference, T> get() {
        return getSlot;
    }

    @Override
    public ValueContainer<T> getContainer() {
        // Both constructors hand a ValueContainer to super, so this cast holds.
        return (ValueContainer<T>) super.getContainer();
    }

    /**
     * Returns {@code true} if no values have been stored against the store yet, {@code false}
     * otherwise.
     */
    public boolean isEmpty() {
        // This reflects the container's master partition only, not the other partitions.
        return getContainer().isEmpty();
    }

    /** Returns a stored value. */
    public T getValue() {
        return getContainer().get();
    }

    /** Clears the current stored value. */
    public void clearValue() {
        getContainer().clear();
    }
}
