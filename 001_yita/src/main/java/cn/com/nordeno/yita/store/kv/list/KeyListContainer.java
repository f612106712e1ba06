/*
 * Base for partitioned containers that map each key to a list of values, plus the ports and slots
 * that let flows read and write a KeyListStore partition. Container-level reads go to the master
 * partition and return read-only views, while subclasses supply partitions through newPartition.
 * The nested producer ports turn a partition's KeyValueIterator into a KeyValueProducer. prepare
 * must run first to fetch the iterator; after that, each produce call emits either one key with
 * its whole list or one key-value pair. The pull and push slots cast the flow's partition to a
 * store partition and pass its container partition to an abstract retrieve or accept.
 */
package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.Store;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an abstract container to deal with the situation where there are many potential values of each key defined.
 * <p/>
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@Deprecated
@InterfaceAudience.Public
public abstract class KeyListContainer<K, V> extends Container<KeyListContainerPartition<K, V>> implements Iterable<Map.Entry<K, List<V>>> {

    protected static final Logger LOG = LoggerFactory.getLogger(KeyListContainer.class);

    private final Class<K> keyClass;
    private final Class<V> valueClass;

    protected KeyListContainer(Container.Type type, Class<K> keyClass, Class<V> valueClass) {
        super(type);
        // Both classes are required. HashListContainer picks partition maps by the key class and
        // types value lists by the value class.
        if (keyClass == null || valueClass == null) throw new NullPointerException();
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }

    protected KeyListContainer(Class<K> keyClass, Class<V> valueClass) {
        this(Container.Type.getDefault(), keyClass, valueClass);
    }

    public final Class<K> getKeyClass() {
        return keyClass;
    }

    public final Class<V> getValueClass() {
        return valueClass;
    }

    /**
     * In the implementation of this method, it needs to be specific by the storage system where the value should be stored,
     * new resources may need to be allocated from the storage system
     */
    @Override
    protected abstract KeyListContainerPartition<K, V> newPartition(int partitionId);

    /**
     * Lookups, iteration and clear here all go to the partition that getMasterPartition returns.
     */
    public boolean contains(K key) {
        return getMasterPartition().contains(key);
    }

    /**
     * Never returns null: an absent key gives an empty list, and a present one gives a read-only
     * view over the stored list, so later additions through the partition show through it.
     */
    public List<V> get(K key) {
        List<V> list = getMasterPartition().get(key);
        if (list == null) return Collections.emptyList();
        return Collections.unmodifiableList(list);
    }

    @Override
    public Iterator<Map.Entry<K, List<V>>> iterator() {
        // The adapter reads one entry ahead. hasPending records whether the source is on an entry,
        // so hasNext never touches the source.
        return new Iterator<Map.Entry<K, List<V>>>() {
            private final KeyValueIterator<K, List<V>> source = getMasterPartition().iterator();
            // Advances on construction, so the source is on its first entry, or known to be empty,
            // before the first hasNext call.
            private boolean hasPending = source.advance();

            @Override
            public final boolean hasNext() {
                return hasPending;
            }

            @Override
            public final Map.Entry<K, List<V>> next() {
                if (!hasPending) throw new NoSuchElementException();
                // Key and value are captured into an EntryView before advancing, because the
                // source's getKey and getValue only describe its current entry.
                EntryView entry = new EntryView(source.getKey(), source.getValue());
                hasPending = source.advance();
                return entry;
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }

            final class EntryView implements Map.Entry<K, List<V>> {

                private final K           key;
                private final List<V>     values;

                EntryView(K key, List<V> values) {
                    this.key = key;
                    // A null stored list shows as an empty list. Otherwise the view is read-only
                    // but still backed by the stored list.
                    if (values == null) this.values = Collections.emptyList();
                    else this.values = Collections.unmodifiableList(values);
                }

                @Override
                public final K getKey() {
                    return key;
                }

                @Override
                public final List<V> getValue() {
                    return values;
                }

                @Override
                public final List<V> setValue(List<V> value) {
                    throw new UnsupportedOperationException();
                }
            }
        };
    }

    public void clear() {
        getMasterPartition().clear();
    }

    /**
     * Producer port that emits one item per key, with its whole value list. The subclass's produce
     * maps container types CKT and CVT to target types TKT and List<TVT>.
     */
    public abstract static class ListProducerPushPort<CKT, CVT, TKT, TVT> extends cn.com.nordeno.yita.ProducerPushPort<TKT, List<TVT>> {

        protected ListProducerPushPort(Class<? extends KeyListStore> ownableClass, String tag, long produceTimeoutMs, long produceByteLimit) {
            super(ownableClass, tag, produceTimeoutMs, produceByteLimit);
        }

        @SuppressWarnings("unchecked")
        public ListProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit) {
            // Constructors that take no owner class bind the port to KeyListStore; those without a
            // tag pass null.
            super(KeyListStore.class, tag, produceTimeoutMs, produceByteLimit);
        }

        @SuppressWarnings("unchecked")
        public ListProducerPushPort(String tag) {
            super(KeyListStore.class, tag);
        }

        @SuppressWarnings("unchecked")
        public ListProducerPushPort(long produceTimeoutMs, long produceByteLimit) {
            super(KeyListStore.class, null, produceTimeoutMs, produceByteLimit);
        }

        @SuppressWarnings("unchecked")
        public ListProducerPushPort() {
            super(KeyListStore.class, null);
        }

        /**
         * Called once per key with the stored list as it is. Its State is returned directly to the
         * caller of the producer.
         */
        protected abstract KeyValueProducer.State produce(CKT key, List<CVT> values, DedicatedFlow<TKT, List<TVT>> flow) throws IOException;

        @Override
        public final KeyValueProducer<TKT, List<TVT>> newProducer(final Partition partition) {
            return new KeyValueProducer<TKT, List<TVT>>() {
                private KeyValueIterator<CKT, List<CVT>> entries = null;

                @SuppressWarnings("unchecked")
                @Override
                public boolean prepare(ITask task) {
                    // prepare must run before produce. It casts the partition to a store partition
                    // and takes an iterator over its container partition; the type check is only
                    // an assertion, so a wrong type fails at the cast.
                    assert partition instanceof Store.StorePartition;
                    entries = ((KeyListContainerPartition<CKT, CVT>) ((Store.StorePartition) partition).getContainerPartition()).iterator();
                    return true;
                }

                @Override
                public KeyValueProducer.State produce(DedicatedFlow<TKT, List<TVT>> flow) throws IOException {
                    assert entries != null;
                    // Each call advances exactly once. When no entries remain, it returns DONE
                    // without calling the subclass.
                    if (entries.advance()) {
                        CKT key = entries.getKey();
                        List<CVT> value = entries.getValue();
                        return ListProducerPushPort.this.produce(key, value, flow);
                    } else {
                        return KeyValueProducer.State.DONE;
                    }
                }
            };
        }
    }

    /**
     * Variant where target types equal container types. The tag-less constructors pass a null tag
     * to the matching parent constructor.
     */
    public abstract static class SymmetricListProducerPushPort<K, V> extends ListProducerPushPort<K, V, K, V> {

        protected SymmetricListProducerPushPort(Class<? extends KeyListStore> ownableClass, String tag, long produceTimeoutMs, long produceByteLimit) {
            super(ownableClass, tag, produceTimeoutMs, produceByteLimit);
        }

        public SymmetricListProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit) {
            super(tag, produceTimeoutMs, produceByteLimit);
        }

        public SymmetricListProducerPushPort(String tag) {
            super(tag);
        }

        public SymmetricListProducerPushPort(long produceTimeoutMs, long produceByteLimit) {
            super(null, produceTimeoutMs, produceByteLimit);
        }

        public SymmetricListProducerPushPort() {
            super(null);
        }
    }

    /**
     * Producer port that emits one item per value, so a key with three values is emitted three
     * times and a key with an empty list emits nothing.
     */
    public abstract static class ProducerPushPort<CKT, CVT, TKT, TVT> extends cn.com.nordeno.yita.ProducerPushPort<TKT, TVT> {

        protected ProducerPushPort(Class<? extends KeyListStore> ownableClass, String tag, long produceTimeoutMs, long produceByteLimit) {
            super(ownableClass, tag, produceTimeoutMs, produceByteLimit);
        }

        @SuppressWarnings("unchecked")
        public ProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit) {
            super(KeyListStore.class, tag, produceTimeoutMs, produceByteLimit);
        }

        @SuppressWarnings("unchecked")
        public ProducerPushPort(String tag) {
            super(KeyListStore.class, tag);
        }

        @SuppressWarnings("unchecked")
        public ProducerPushPort(long produceTimeoutMs, long produceByteLimit) {
            super(KeyListStore.class, null, produceTimeoutMs, produceByteLimit);
        }

        @SuppressWarnings("unchecked")
        public ProducerPushPort() {
            super(KeyListStore.class, null);
        }

        protected abstract KeyValueProducer.State produce(CKT key, CVT value, DedicatedFlow<TKT, TVT> flow) throws IOException;

        @Override
        public KeyValueProducer<TKT, TVT> newProducer(final Partition partition) {
            return new KeyValueProducer<TKT, TVT>() {
                // State carried between produce calls: the entry iterator, the key being drained,
                // and the iterator over that key's values.
                private KeyValueIterator<CKT, List<CVT>> entries;
                private CKT currentKey;
                private Iterator<CVT> currentValues;

                @SuppressWarnings("unchecked")
                @Override
                public boolean prepare(ITask task) {
                    assert partition instanceof Store.StorePartition;
                    entries = ((KeyListContainerPartition<CKT, CVT>) ((Store.StorePartition) partition).getContainerPartition()).iterator();
                    return true;
                }

                @Override
                public KeyValueProducer.State produce(DedicatedFlow<TKT, TVT> flow) throws IOException {
                    assert entries != null;
                    // Skips forward until some key has a value left. For example, a→[1,2], b→[],
                    // c→[3] gives (a,1), (a,2) and (c,3) over three calls, and the fourth call
                    // returns DONE.
                    while (currentValues == null || !currentValues.hasNext()) {
                        if (entries.advance()) {
                            currentKey = entries.getKey();
                            currentValues = entries.getValue().iterator();
                        } else {
                            return KeyValueProducer.State.DONE;
                        }
                    }
                    if (currentValues != null && currentValues.hasNext()) {
                        CVT value = currentValues.next();
                        // The value iterator moves on before the subclass runs, so each value is
                        // handed out once whatever State comes back.
                        return ProducerPushPort.this.produce(currentKey, value, flow);
                    } else {
                        return KeyValueProducer.State.DONE;
                    }
                }
            };
        }
    }

    /**
     * Per-value variant whose target key and value types equal the container's; the tag-less
     * constructors pass a null tag.
     */
    public abstract static class SymmetricProducerPushPort<K, V> extends ProducerPushPort<K, V, K, V> {

        protected SymmetricProducerPushPort(Class<? extends KeyListStore> ownableClass, String tag, long produceTimeoutMs, long produceByteLimit) {
            super(ownableClass, tag, produceTimeoutMs, produceByteLimit);
        }

        public SymmetricProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit) {
            super(tag, produceTimeoutMs, produceByteLimit);
        }

        public SymmetricProducerPushPort(String tag) {
            super(tag);
        }

        public SymmetricProducerPushPort(long produceTimeoutMs, long produceByteLimit) {
            super(null, produceTimeoutMs, produceByteLimit);
        }

        public SymmetricProducerPushPort() {
            super(null);
        }
    }

    /**
     * Pull slot whose type parameters list target types first and then container types. The public
     * retrieve resolves the flow's partition and passes its container partition to the subclass.
     */
    public abstract static class PullSlot<TKT, TVT, CKT, CVT> extends cn.com.nordeno.yita.PullSlot<TKT, TVT> {

        protected PullSlot(Class<? extends KeyListStore> ownableClass, String tag) {
            super(ownableClass, tag);
        }

        @SuppressWarnings("unchecked")
        public PullSlot(String tag) {
            super(KeyListStore.class, tag);
        }

        @SuppressWarnings("unchecked")
        public PullSlot() {
            super(KeyListStore.class, null);
        }

        protected abstract TVT retrieve(TKT key, KeyListContainerPartition<CKT, CVT> container) throws IOException;

        @SuppressWarnings("unchecked")
        @Override
        public final TVT retrieve(TKT key, Flow flow) throws IOException {
            // The partition is taken from the flow on each call, so one slot serves every
            // partition. The type check is only an assertion, so a wrong partition type fails at
            // the cast.
            final Partition partition = flow.getPartition();
            assert partition instanceof Store.StorePartition;
            return this.retrieve(key, (KeyListContainerPartition<CKT, CVT>) ((Store.StorePartition) partition).getContainerPartition());
        }

    }

    /**
     * Pull slot whose target and container types are the same K and V.
     */
    public abstract static class SymmetricPullSlot<K, V> extends PullSlot<K, V, K, V> {

        protected SymmetricPullSlot(Class<? extends KeyListStore> ownableClass, String tag) {
            super(ownableClass, tag);
        }

        @SuppressWarnings("unchecked")
        public SymmetricPullSlot(String tag) {
            super(tag);
        }

        @SuppressWarnings("unchecked")
        public SymmetricPullSlot() {
            super(null);
        }
    }

    /**
     * Push slot counterpart of PullSlot, with the same type-parameter order and the same partition
     * resolution.
     */
    public abstract static class PushSlot<TKT, TVT, CKT, CVT> extends cn.com.nordeno.yita.PushSlot<TKT, TVT> {

        protected PushSlot(Class<? extends KeyListStore> ownableClass, String tag) {
            super(ownableClass, tag);
        }

        @SuppressWarnings("unchecked")
        public PushSlot(String tag) {
            super(KeyListStore.class, tag);
        }

        @SuppressWarnings("unchecked")
        public PushSlot() {
            super(KeyListStore.class, null);
        }

        protected abstract void accept(TKT key, TVT value, KeyListContainerPartition<CKT, CVT> container) throws IOException;

        @SuppressWarnings("unchecked")
        @Override
        public final void accept(TKT key, TVT value, Flow flow) throws IOException {
            final Partition partition = flow.getPartition();
            assert partition instanceof Store.StorePartition;
            // Passes key and value to the subclass's accept unchanged, together with the container
            // partition taken from the flow.
            this.accept(key, value, (KeyListContainerPartition<CKT, CVT>) ((Store.StorePartition) partition).getContainerPartition());
        }

    }

    /**
     * Push slot whose target and container types are the same K and V.
     */
    public abstract static class SymmetricPushSlot<K, V> extends PushSlot<K, V, K, V> {

        protected SymmetricPushSlot(Class<? extends KeyListStore> ownableClass, String tag) {
            super(ownableClass, tag);
        }

        @SuppressWarnings("unchecked")
        public SymmetricPushSlot(String tag) {
            super(tag);
        }

        @SuppressWarnings("unchecked")
        public SymmetricPushSlot() {
            super(null);
        }
    }

}
