/*
 * Keeps a list of values per key in each partition and exposes them to flows through two producer
 * ports and three slots. Unless a container is passed in, it builds a HashListContainer from the
 * key and value classes. The out port emits every key-value pair and the list port emits every key
 * with its whole list. The set slot replaces a key's list, the add slot appends one value, and the
 * get slot returns a key's list or null. Direct calls such as get, contains, iterator and clear go
 * through the container to its master partition.
 */
package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PullSlot;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.Store;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This store keeps data in an individual maps in each partition and support a set of different operations.
 * <p/>
 * It deals with the situation where there are many potential values of each key defined.
 * <p/>
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@Deprecated
@InterfaceAudience.Public
public class KeyListStore<K, V> extends Store<KeyListContainerPartition<K, V>> implements Iterable<Map.Entry<K, List<V>>> {

    protected static final Logger LOG = LoggerFactory.getLogger(KeyListStore.class);

    public KeyListStore(Class<K> keyClass, Class<V> valueClass) {
        super(new HashListContainer<K, V>(keyClass, valueClass));
    }

    public KeyListStore(Container.Type type, Class<K> keyClass, Class<V> valueClass) {
        super(new HashListContainer<K, V>(type, keyClass, valueClass));
    }

    public KeyListStore(KeyListContainer<K, V> container) {
        super(container);
    }

    @Override
    public String getDefaultName() {
        return "ValueListStore";
    }

    /**
     * These field initializers run after the Store constructor returns and before any constructor
     * body here. Every produce returns CONTINUE, so the producer reports DONE only when the
     * partition has no values left.
     */
    private final ProducerPushPort<K, V> outPort = add(new KeyListContainer.SymmetricProducerPushPort<K, V>() {
        @Override
        protected KeyValueProducer.State produce(K key, V value, DedicatedFlow<K, V> flow) throws IOException {
            flow.push(key, value);
            return KeyValueProducer.State.CONTINUE;
        }
    });

    public ProducerPushPort<K, V> out() {
        return outPort;
    }

    /**
     * Pushes one item per key with the partition's stored list itself, not a copy.
     */
    private final ProducerPushPort<K, List<V>> listPort = add(new KeyListContainer.SymmetricListProducerPushPort<K, V>() {
        @Override
        protected KeyValueProducer.State produce(K key, List<V> list, DedicatedFlow<K, List<V>> flow) throws IOException {
            flow.push(key, list);
            return KeyValueProducer.State.CONTINUE;
        }
    });

    public ProducerPushPort<K, List<V>> list() {
        return listPort;
    }

    /**
     * Replaces any earlier list for the key with a copy of the pushed list.
     */
    private final PushSlot<K, List<V>> setSlot = add(new KeyListContainer.PushSlot<K, List<V>, K, V>() {
        @Override
        protected void accept(K key, List<V> value, KeyListContainerPartition<K, V> container) throws IOException {
            container.set(key, value);
        }
    });

    public PushSlot<K, List<V>> set() {
        return setSlot;
    }

    /**
     * Appends a single value and creates the key's list on first use.
     */
    private final PushSlot<K, V> addSlot = add(new KeyListContainer.SymmetricPushSlot<K, V>() {
        @Override
        protected void accept(K key, V value, KeyListContainerPartition<K, V> container) throws IOException {
            container.add(key, value);
        }
    });

    public PushSlot<K, V> add() {
        return addSlot;
    }

    /**
     * Unlike get(K) below, this returns the partition's own list, or null for an unknown key.
     */
    private final PullSlot<K, List<V>> getSlot = add(new KeyListContainer.PullSlot<K, List<V>, K, V>() {
        @Override
        protected List<V> retrieve(K key, KeyListContainerPartition<K, V> container) throws IOException {
            return container.get(key);
        }
    });

    public PullSlot<K, List<V>> get() {
        return getSlot;
    }

    /**
     * Returns an empty list for an unknown key and a read-only view otherwise.
     */
    public final List<V> get(K key) {
        return getContainer().get(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public KeyListContainer<K, V> getContainer() {
        // Each constructor here hands Store a KeyListContainer, and this cast relies on that.
        return (KeyListContainer<K, V>) super.getContainer();
    }

    /**
     * Does the key exist?
     *
     * @param key
     * @return is key exist?
     */
    public final boolean contains(K key) {
        return getContainer().contains(key);
    }

    @Override
    public final Iterator<Map.Entry<K, List<V>>> iterator() {
        return getContainer().iterator();
    }

    /**
     * Remove all elements from container
     */
    public void clear() {
        getContainer().clear();
    }
}
