package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.store.ContainerPartition;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;

import java.util.List;

/**
 * This maintains a physical storage of key-list value
 * <p/>
 *
 * @param <K> key type
 * @param <V> value type
 */
@Deprecated
public abstract class KeyListContainerPartition<K, V> extends ContainerPartition {

    protected KeyListContainerPartition(int partitionId) {
        super(partitionId);
    }

    /**
     * Does the key exist?
     *
     * @param key
     * @return is key exist?
     */
    public abstract boolean contains(K key);

    /**
     * Set the value list of the key
     *
     * @param key
     * @param value
     */
    public abstract void set(K key, List<V> value);

    /**
     * Add an individual value of a key
     *
     * @param key
     * @param value
     */
    public abstract void add(K key, V value);

    /**
     * Get the value list of the key
     *
     * @param key
     * @return value list
     */
    public abstract List<V> get(K key);

    /**
     * Call advance before each read of getKey or getValue. advance returns false once the entries
     * are used up.
     */
    public abstract KeyValueIterator<K, List<V>> iterator();

    /**
     * Remove all elements from container
     */
    public abstract void clear();
}
