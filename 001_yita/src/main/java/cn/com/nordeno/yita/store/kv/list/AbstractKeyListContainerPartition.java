/*
 * Keeps one partition's key-to-list data in a caller-supplied java.util.Map, and asks the owning
 * container for each new list so that the container decides the list type. Writes go through set,
 * which copies the given values into a fresh list, or through add, which creates a key's list the
 * first time that key is seen. Reads return the stored list itself. The iterator walks the map's
 * entry set one entry per advance call.
 */
package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.store.kv.KeyValueIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This maintains a physical storage of key-(list of values)
 * <p/>
 *
 * @param <K> key type
 * @param <V> value type
 */
@Deprecated
public class AbstractKeyListContainerPartition<K, V> extends KeyListContainerPartition<K, V> {

    private final AbstractKeyListContainer<K, V>   owner;
    private final Map<K, List<V>>                  valueLists;

    public AbstractKeyListContainerPartition(AbstractKeyListContainer<K, V> container, int partitionId, Map<K, List<V>> map) {
        super(partitionId);
        // A null map is rejected at once. The container is only checked by an assertion, so with
        // assertions off a null container fails later, at the first newValueList call.
        if (map == null) throw new NullPointerException();
        assert container != null;
        this.owner = container;
        this.valueLists = map;
    }

    @Override
    public boolean contains(K key) {
        return valueLists.containsKey(key);
    }

    @Override
    public void set(K key, List<V> values) {
        // The values are copied into a new container-made list, so later changes to the caller's
        // list do not reach the stored one. Any earlier list for the key is replaced.
        List<V> list = owner.newValueList();
        list.addAll(values);
        valueLists.put(key, list);
    }

    @Override
    public void add(K key, V value) {
        // A null from get is read as no list yet. The new list is put in the map before the value
        // is added to it.
        List<V> list = valueLists.get(key);
        if (list == null) {
            list = owner.newValueList();
            valueLists.put(key, list);
        }
        list.add(value);
    }

    @Override
    public List<V> get(K key) {
        // Returns the live stored list, or null for an unknown key; KeyListContainer.get wraps
        // this in a read-only view.
        return valueLists.get(key);
    }

    @Override
    public KeyValueIterator<K, List<V>> iterator() {
        return new KeyValueIterator<K, List<V>>() {

            private final Iterator<Map.Entry<K, List<V>>>  entries      = valueLists.entrySet().iterator();
            private Map.Entry<K, List<V>> currentEntry  = null;

            @Override
            public final boolean advance() {
                // Moving past the last entry sets currentEntry to null, so getKey and getValue
                // throw after the end and also before the first advance.
                currentEntry = entries.hasNext() ? entries.next() : null;
                return (currentEntry != null);
            }

            @Override
            public final K getKey() {
                if (currentEntry == null) throw new NoSuchElementException();
                return currentEntry.getKey();
            }

            @Override
            public final List<V> getValue() {
                if (currentEntry == null) throw new NoSuchElementException();
                return currentEntry.getValue();
            }
        };
    }

    @Override
    public void clear() {
        valueLists.clear();
    }

}
