package cn.com.nordeno.yita.store.kv.list;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.util.GrowableObjectArray;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Use a tree list to store the input key-value pairs.
 * 
 * @param <K>
 *            The class of input key type.
 * @param <V>
 *            The class of input value type.
 */
@Deprecated
@InterfaceAudience.Public
public class TreeListContainer<K, V> extends AbstractKeyListContainer<K, V> {

	public TreeListContainer(Container.Type type, Class<K> keyClass, Class<V> valueClass) {
		super(type, keyClass, valueClass);
	}

	public TreeListContainer(Class<K> keyClass, Class<V> valueClass) {
		super(keyClass, valueClass);
	}

	@Override
	protected AbstractKeyListContainerPartition<K, V> newPartition(int partitionId) {
		// A TreeMap keeps each partition's keys sorted, so keys must be mutually comparable; a key
		// that cannot be compared, or a null key, throws on insert.
		return new AbstractKeyListContainerPartition<K, V>(this, partitionId, new TreeMap<K, List<V>>());
	}

	@Override
	protected List<V> newValueList() {
		// Each key's list is synchronized for single calls, but iterating it still requires
		// holding the list's lock.
		return Collections.synchronizedList(new GrowableObjectArray<V>(getValueClass()));
	}

}
