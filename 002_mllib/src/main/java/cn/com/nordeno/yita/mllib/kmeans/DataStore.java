/*
 * Holds one k-means round's input vectors in a key-value store backed by a BooleanStore, which
 * carries a per-partition valid flag. Vectors arriving on dataIn are stored only while that flag
 * is set. A true value on deleteMap clears the flag and empties the partition, so vectors arriving
 * after it are dropped.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.KeyValueContainer;
import cn.com.nordeno.yita.store.kv.KeyValueContainerPartition;
import cn.com.nordeno.yita.store.kv.KeyValueStore;

import java.io.IOException;

@InterfaceAudience.Private
final class DataStore<K, V> extends KeyValueStore<K, Object> {
    private final PushSlot<K, V[]>     dataIn    = add(new KeyValueContainer.PushSlot<K, V[], K, Object>() {
        @SuppressWarnings("unchecked")
        @Override
        public void accept(K key, V[] value, Flow flow, KeyValueContainerPartition<K, Object> container) throws IOException {
            // The cast relies on the container built in the constructor being a BooleanStore.
            final BooleanStore<K>.BooleanStorePartition containerPartition = (BooleanStore<K>.BooleanStorePartition) container;
            if (containerPartition.getValid()) {
                containerPartition.put(key, value);
            }
        }
    });

    private final KeyValueContainer.PushSlot<Integer, Boolean, K, Object> deleteMap = add(new KeyValueContainer.PushSlot<Integer, Boolean, K, Object>() {
        @SuppressWarnings("unchecked")
        @Override
        public void accept(Integer key, Boolean value, Flow flow, KeyValueContainerPartition<K, Object> container) throws IOException {
            // A false value leaves the partition untouched, and nothing here sets the flag back to
            // true.
            if (value) {
                ((BooleanStore<K>.BooleanStorePartition) container).setValid(false);
                container.clear();
            }
        }
    });

    DataStore(Class<K> keyClass) {
        super(new BooleanStore<K>(keyClass));
    }

    KeyValueContainer.PushSlot<Integer, Boolean, K, Object> deleteMap() {
        return deleteMap;
    }

    PushSlot<K, V[]> dataIn() {
        return dataIn;
    }
}
