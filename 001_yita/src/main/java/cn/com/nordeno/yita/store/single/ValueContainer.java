package cn.com.nordeno.yita.store.single;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.Store;

import java.io.IOException;

/**
 * AN OBJECT CONTAINER EACH PARTITION OF WHICH CONTAINS ONLY ONE VALUE OF SPECIFIC TYPE.
 *
 * @param <T> the type of this container's value
 * @see ValueStore
 */
@InterfaceAudience.Public
public abstract class ValueContainer<T> extends Container<ValueContainerPartition<T>> {

    /** THE CLASS OF VALUES IN THIS CONTAINER. */
    private final Class<T> valueClass;

    /**
     * Constructs a value container by specifying both type of this container and class of the
     * contained value.
     *
     * @param type       the type of this container
     * @param valueClass the value's class
     */
    protected ValueContainer(Type type, Class<T> valueClass) {
        // The null check below runs only after Container's constructor has finished, so a null
        // valueClass fails with NullPointerException at that later point.
        super(type);
        if (valueClass == null) {
            throw new NullPointerException();
        }
        this.valueClass = valueClass;
    }

    /** Returns the class of the contained value. */
    public final Class<T> getValueClass() {
        return valueClass;
    }

    /**
     * Subclasses choose the per-partition storage. The container-level isEmpty, get and clear
     * below consult only the master partition.
     */
    @Override
    protected abstract ValueContainerPartition<T> newPartition(int partitionId);

    /**
     * Returns {@code true} if no values have been stored against the container yet, {@code false}
     * otherwise.
     */
    public boolean isEmpty() {
        // Only the master partition is checked. A value set on some other partition alone still
        // leaves this returning true.
        return getMasterPartition().isEmpty();
    }

    /** Returns a stored value. */
    public T get() {
        // Returns null when nothing has been stored, or when null itself was stored.
        return getMasterPartition().get();
    }

    /** Clears the current stored value. */
    public void clear() {
        // Clears the master partition only. Every other partition keeps its value.
        getMasterPartition().clear();
    }

    /**
     * A PREPACKAGED PRODUCER PUSH PORT SUPPORTING VALUE CONTAINERS.
     *
     * @param <C> the type of the container to which this port bonds
     * @param <K> the type of keys in key-value pairs
     * @param <V> the type of values in key-value pairs
     */
    @InterfaceAudience.Public
    public static abstract class ProducerPushPort<C, K, V> extends cn.com.nordeno.yita.ProducerPushPort<K, V> {

        /**
         * Constructs a push port by specifying everything.
         *
         * @param tag             the tag associated with this port, or {@code null}
         * @param produceTimeout  the timeout in milliseconds against the production performed by
         *                        the partition-local producer obtained from this port
         * @param produceByteSize the size of virtual space in total occupied by all pairs produced
         *                        by the partition-local producer obtained from this port
         */
        @InterfaceAudience.Private
        public ProducerPushPort(String tag, long produceTimeout, long produceByteSize) {
            // Every constructor of the nested port and slot types passes ValueStore.class to its
            // superclass.
            super(ValueStore.class, tag, produceTimeout, produceByteSize);
        }

        /**
         * Constructs a push port by specifying the label only.
         *
         * @param tag the tag associated with this port, or {@code null}
         */
        public ProducerPushPort(String tag) {
            super(ValueStore.class, tag);
        }

        /**
         * Constructs a push port by specifying produce timeout and byte size limits only. The tag
         * is {@code null}.
         *
         * @param produceTimeout  the timeout in milliseconds against the production performed by
         *                        the partition-local producer obtained from this port
         * @param produceByteSize the size of virtual space in total occupied by all pairs produced
         *                        by the partition-local producer obtained from this port
         */
        @InterfaceAudience.Private
        public ProducerPushPort(long produceTimeout, long produceByteSize) {
            super(ValueStore.class, null, produceTimeout, produceByteSize);
        }

        /**
         * Constructs a push port with a {@code null} tag.
         */
        public ProducerPushPort() {
            super(ValueStore.class, null);
        }

        /**
         * Produces data from the value held by the given container to push on a partition's local
         * flow.
         *
         * @param c    the container in which the value to produce held
         * @param flow the flow on which produced pairs should be pushed
         * @throws IOException if any I/O exception occurred
         */
        protected abstract void produce(C c, DedicatedFlow<K, V> flow) throws IOException;

        /**
         * Returns a partition-local producer instance that invokes {@link #produce(C,
         * DedicatedFlow)} and accepts a partition of a value container.
         *
         * @param partition the partition where the retrieved output vertex binds
         * @return a partition-local producer
         */
        @Override
        @InterfaceAudience.Private
        public final KeyValueProducer<K, V> newProducer(Partition partition) {
            // The producer reads the partition's value once, when the producer is created. A later
            // set() on that partition is not seen by this producer.
            return new KeyValueProducer<K, V>() {
                private final C c;

                {
                    // This runs only with assertions enabled. Without them, a partition of another
                    // kind fails at the cast below with ClassCastException.
                    assert partition instanceof Store.StorePartition;
                    ValueContainerPartition p =
                            (ValueContainerPartition) ((Store.StorePartition) partition)
                                    .getContainerPartition();
                    // The cast is unchecked. If C does not match the stored value's real type, the
                    // error shows up later where c is used as a C, not here.
                    @SuppressWarnings("unchecked")
                    C x = (C) p.get();
                    // An empty partition yields null here, and that null is handed to produce as
                    // is.
                    c = x;
                }

                @Override
                public State produce(DedicatedFlow<K, V> flow) throws IOException {
                    ProducerPushPort.this.produce(c, flow);
                    // The result is always DONE after one call, so a producer must push all its
                    // pairs in a single produce invocation.
                    return State.DONE;
                }
            };
        }
    }

    /**
     * A PREPACKAGED PULL SLOT SUPPORTING VALUE CONTAINERS.
     *
     * @param <C> the type of the container to which this slot bonds
     * @param <K> the type of keys
     * @param <V> the type of values
     */
    @InterfaceAudience.Public
    public static abstract class PullSlot<C, K, V> extends cn.com.nordeno.yita.PullSlot<K, V> {

        /**
         * Constructs a pull slot by specifying its matching tag.
         *
         * @param tag the tag this slot uses to match with another port, or {@code null}
         */
        public PullSlot(String tag) {
            super(ValueStore.class, tag);
        }

        /**
         * Constructs a pull slot with a {@code null} tag.
         */
        public PullSlot() {
            super(ValueStore.class, null);
        }

        /**
         * Retrieves a value for the given key from the given partition.
         *
         * @param key       a key
         * @param partition a partition from where the value for {@code key} can be retrieved
         * @return the retrieved value
         * @throws IOException if any I/O exception occurred
         */
        protected abstract V retrieve(K key, ValueContainerPartition<C> partition) throws IOException;

        /**
         * Retrieves the value for the given key.
         *
         * @param key  a key
         * @param flow the flow launched on any partitions of a value container from where a value
         *             for this key can be retrieved
         * @return the retrieved value
         * @throws IOException if any I/O exception occurred
         */
        @Override
        @InterfaceAudience.Private
        public final V retrieve(K key, Flow flow) throws IOException {
            // The partition is looked up from the flow on every call. One slot instance therefore
            // serves whichever partition the flow runs on.
            Partition p = flow.getPartition();
            assert p instanceof Store.StorePartition;
            // The cast is unchecked. A mismatch between C and the container's value type shows up
            // only when the partition's value is used.
            @SuppressWarnings("unchecked")
            ValueContainerPartition<C> cp =
                    (ValueContainerPartition<C>) ((Store.StorePartition) p).getContainerPartition();
            return retrieve(key, cp);
        }
    }

    /**
     * A PREPACKAGED PUSH SLOT SUPPORTING VALUE CONTAINERS.
     *
     * @param <C> the type of the container to which this slot bonds
     * @param <K> the type of keys
     * @param <V> the type of values
     */
    @InterfaceAudience.Public
    public static abstract class PushSlot<C, K, V> extends cn.com.nordeno.yita.PushSlot<K, V> {

        /**
         * Constructs a push slot by specifying its matching tag.
         *
         * @param tag the tag this slot uses to match with another port, or {@code null}
         */
        public PushSlot(String tag) {
            super(ValueStore.class, tag);
        }

        /**
         * Constructs a push slot with a {@code null} tag.
         */
        public PushSlot() {
            super(ValueStore.class, null);
        }

        /**
         * Accepts an incoming value for the given key to a partition.
         *
         * @param key       a key
         * @param value     an incoming value for {@code key}
         * @param partition the partition by which the pair {@code <key, value>} will be accepted
         * @throws IOException if any I/O exception occurred
         */
        protected abstract void accept(K key, V value, ValueContainerPartition<C> partition)
                throws IOException;

        /**
         * Accepts an incoming pair.
         *
         * @param key   a key
         * @param value an incoming value for {@code key}
         * @param flow  the flow launched on a partition of a value container
         * @throws IOException if any I/O exception occurred
         */
        @Override
        @InterfaceAudience.Private
        public final void accept(K key, V value, Flow flow) throws IOException {
            // As in PullSlot.retrieve, the target partition comes from the flow, not from the
            // slot.
            Partition p = flow.getPartition();
            assert p instanceof Store.StorePartition;
            @SuppressWarnings("unchecked")
            ValueContainerPartition<C> cp =
                    (ValueContainerPartition<C>) ((Store.StorePartition) p).getContainerPartition();
            accept(key, value, cp);
        }
    }

    /**
     * A PREPACKAGED PRODUCER PUSH PORT SUPPORTING VALUE CONTAINERS, WHOSE CONTAINED VALUE TYPE
     * EQUALS THE OUTPUT VALUE TYPE.
     *
     * @param <T> the type of values in key-value pairs and of the value contained in the container
     *            to which this port bonds
     * @param <K> the type of keys
     */
    @InterfaceAudience.Public
    public static abstract class SymmetricProducerPushPort<K, T>
            extends ValueContainer.ProducerPushPort<T, K, T> {

        /**
         * Constructs a push port by specifying everything.
         *
         * @param tag  the tag associated with this port, or {@code null}
         * @param t    the timeout in milliseconds against the production performed by the
         *             partition-local producer obtained from this port
         * @param bits the size of virtual space in total occupied by all pairs produced by the
         *             partition-local producer obtained from this port.
         */
        @InterfaceAudience.Private
        public SymmetricProducerPushPort(String tag, long t, long bits) {
            // C and V are both T here, so produce receives the stored value typed the same as the
            // value it pushes.
            super(tag, t, bits);
        }

        /**
         * Constructs a push port by specifying the label only.
         *
         * @param tag the tag associated with this port, or {@code null}
         */
        public SymmetricProducerPushPort(String tag) {
            super(tag);
        }

        /**
         * Constructs a push port by specifying produce timeout and byte size limits only. The tag
         * is {@code null}.
         *
         * @param t    the timeout in milliseconds against the production performed by the
         *             partition-local producer obtained from this port
         * @param bits the size of virtual space in total occupied by all pairs produced by the
         *             partition-local producer obtained from this port.
         */
        @InterfaceAudience.Private
        public SymmetricProducerPushPort(long t, long bits) {
            // This is the same as passing a null tag to the three-argument constructor.
            super(null, t, bits);
        }

        /**
         * Constructs a push port with a {@code null} tag.
         */
        public SymmetricProducerPushPort() {
            super(null);
        }
    }

    /**
     * A PREPACKAGED PULL SLOT SUPPORTING VALUE CONTAINERS, WHOSE CONTAINED VALUE TYPE EQUALS THE
     * OUTPUT VALUE TYPE.
     *
     * @param <T> the type of values in key-value pairs and of the value contained in the container
     *            to which this slot bonds
     * @param <K> the type of keys
     */
    @InterfaceAudience.Public
    public static abstract class SymmetricPullSlot<K, T>
            extends ValueContainer.PullSlot<T, K, T> {

        /**
         * Constructs a pull slot by specifying its matching tag.
         *
         * @param tag the tag this slot uses to match with another port, or {@code null}
         */
        public SymmetricPullSlot(String tag) {
            // C and V are both T, so retrieve returns the partition's value with the contained
            // type unchanged.
            super(tag);
        }

        /**
         * Constructs a pull slot with a {@code null} tag.
         */
        public SymmetricPullSlot() {
            super(null);
        }
    }

    /**
     * A PREPACKAGED PUSH SLOT SUPPORTING VALUE CONTAINERS, WHOSE CONTAINED VALUE TYPE EQUALS THE
     * INPUT VALUE TYPE.
     *
     * @param <T> the type of values in key-value pairs and of the value contained in the container
     *            to which this slot bonds
     * @param <K> the type of keys
     */
    @InterfaceAudience.Public
    public static abstract class SymmetricPushSlot<K, T>
            extends ValueContainer.PushSlot<T, K, T> {

        /**
         * Constructs a push slot by specifying its matching tag.
         *
         * @param tag the tag this slot uses to match with another port, or {@code null}
         */
        public SymmetricPushSlot(String tag) {
            // C and V are both T, so the accepted value can be stored in the partition without
            // conversion.
            super(tag);
        }

        /**
         * Constructs a push slot with a {@code null} tag.
         */
        public SymmetricPushSlot() {
            super(null);
        }
    }
}
