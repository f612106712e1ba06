/*
 * Concrete key-list container that backs each partition with a hash map chosen by key class,
 * wrapped in an HppcHashListContainerPartition. newPartition matches the key class against seven
 * boxed primitive types and picks the matching primitive-keyed map; any other class gets the
 * object-keyed map. newValueList supplies the per-key lists that the partitions fill, each one a
 * growable array typed by the value class and wrapped for synchronized access.
 */
package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.map.ByteObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.CharObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.DoubleObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.FloatObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.IntObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.LongObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.ObjectObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.ShortObjectHashMap;
import cn.com.nordeno.yita.util.GrowableObjectArray;

import java.util.Collections;
import java.util.List;

/**
 * This is a hash-based container to deal with the situation where there are many potential values of each key defined.
 * <p/>
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@Deprecated
@InterfaceAudience.Public
public class HashListContainer<K,V> extends KeyListContainer<K, V> {

    public HashListContainer(Container.Type type, Class<K> keyClass, Class<V> valueClass) {
        super(type, keyClass, valueClass);
    }

    @SuppressWarnings("unchecked")
    public HashListContainer(Class<K> keyClass, Class<V> valueClass) {
        // Uses the default container type; keyClass and valueClass must not be null, because the
        // KeyListContainer constructor rejects null.
        this(Container.Type.getDefault(), keyClass, valueClass);
    }

    @Override
    protected KeyListContainerPartition<K, V> newPartition(int partitionId) {
        // Matching is by exact class identity, so Integer.class picks the int-keyed map, while a
        // broader key type such as Number or Object falls through to the object-keyed map.
        if (getKeyClass() == Byte.class)
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new ByteObjectHashMap());
        else if (getKeyClass() == Short.class)
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new ShortObjectHashMap());
        else if (getKeyClass() == Integer.class)
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new IntObjectHashMap());
        else if (getKeyClass() == Long.class)
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new LongObjectHashMap());
        else if (getKeyClass() == Float.class)
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new FloatObjectHashMap());
        else if (getKeyClass() == Double.class)
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new DoubleObjectHashMap());
        else if (getKeyClass() == Character.class)
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new CharObjectHashMap());
        else
            return new HppcHashListContainerPartition<K, V>(this, partitionId, new ObjectObjectHashMap());
    }

    protected List<V> newValueList() {
        // Collections.synchronizedList locks each single call such as add or get, but a caller
        // iterating the list must still hold the list's lock. Partitions call this each time a key
        // gets a new list.
        return Collections.synchronizedList(new GrowableObjectArray<V>(getValueClass()));
    }

}
