package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.store.Container;

import java.util.List;

/**
 * This abstract key-list container can define what kind of list the container use as its internal value lists
 * @param <K> type of key
 * @param <V> type of value
 */
@Deprecated
public abstract class AbstractKeyListContainer<K, V> extends KeyListContainer<K, V> {

    public AbstractKeyListContainer(Container.Type type, Class<K> keyClass, Class<V> valueClass) {
        super(type, keyClass, valueClass);
    }

    public AbstractKeyListContainer(Class<K> keyClass, Class<V> valueClass) {
        super(keyClass, valueClass);
    }

    /**
     * Narrowed so every partition made here is the kind that calls back into newValueList, letting
     * subclasses choose the list type behind each key.
     */
    @Override
    protected abstract AbstractKeyListContainerPartition<K, V> newPartition(int partitionId);

    /**
     * Create a new value list
     * @return value list
     */
    protected abstract List<V> newValueList();
}
