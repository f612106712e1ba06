/*
 * Keeps one partition's key-to-list data in an HppcHashMap whose values are held as Object and
 * cast back to List<V> when read. New lists come from the owning HashListContainer. The add method
 * calls containsKey and then lget on the same map with no map call in between. The iterator walks
 * the map's allocated-slot array by index and reads keys and values by slot.
 */
package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.store.kv.KeyValueIterator;
import cn.com.nordeno.yita.store.kv.map.HppcHashMap;

import java.util.List;
import java.util.NoSuchElementException;

@Deprecated
public class HppcHashListContainerPartition<K, V> extends KeyListContainerPartition<K, V> {

    final HppcHashMap<K, Object> map;
    private final HashListContainer<K, V> container;

    @SuppressWarnings("unchecked")
    HppcHashListContainerPartition(HashListContainer<K, V> container, int partitionId, HppcHashMap map) {
        super(partitionId);
        this.container = container;
        this.map = map;
    }

    @Override
    public boolean contains(K key) {
        return map.containsKey(key);
    }

    @Override
    public void set(K key, List<V> values) {
        List<V> list = container.newValueList();
        list.addAll(values);
        map.put(key, list);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void add(K key, V value) {
        // containsKey and lget run back to back with nothing in between. A found key has the value
        // appended to its list; otherwise a one-element list is created and put.
        if (map.containsKey(key)) {
            ((List<V>)map.lget()).add(value);
        } else {
            List<V> list = container.newValueList();
            list.add(value);
            map.put(key, list);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<V> get(K key) {
        // An unknown key returns null rather than an empty list.
        if (map.containsKey(key)) {
            return (List<V>)map.get(key);
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public KeyValueIterator<K, List<V>> iterator() {
        return new KeyValueIterator<K, List<V>>() {
            // The allocated array is fetched once when the iterator is created. index starts at
            // -1, so the first advance checks slot 0.
            final boolean[] allocated = map.allocated();
            int index = -1;

            @Override
            public boolean advance() {
                // Skips unallocated slots. Once index reaches the array length, advance returns
                // false and getKey and getValue throw.
                do {
                    index++;
                    if (index >= allocated.length) return false;
                } while (!allocated[index]);
                return true;
            }

            @Override
            public K getKey() {
                // Meant for use only after advance has returned true; it reads the map slot at the
                // current index directly.
                if (index >= allocated.length) throw new NoSuchElementException();
                return (K)HppcHashListContainerPartition.this.map.getKey(index);
            }

            @Override
            public List<V> getValue() {
                if (index >= allocated.length) throw new NoSuchElementException();
                return (List<V>)HppcHashListContainerPartition.this.map.getValue(index);
            }
        };
    }

    @Override
    public void clear() {
        map.clear();
    }
}
