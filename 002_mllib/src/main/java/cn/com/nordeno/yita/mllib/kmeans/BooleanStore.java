/*
 * A transient key-value container whose values are plain Objects and whose partitions each carry a
 * valid flag. For each partition it picks a hash map class by key class: a primitive-key map
 * variant for Byte, Short, Integer, Long, Float, Double or Character, and an object-keyed map for
 * any other key class. Storage and lookup come from HppcHashContainerPartition working over that
 * map.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.HppcHashContainerPartition;
import cn.com.nordeno.yita.store.kv.KeyValueContainer;
import cn.com.nordeno.yita.store.kv.KeyValueContainerPartition;
import cn.com.nordeno.yita.store.kv.map.ByteObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.CharObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.DoubleObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.FloatObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.HppcHashMap;
import cn.com.nordeno.yita.store.kv.map.IntObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.LongObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.ObjectObjectHashMap;
import cn.com.nordeno.yita.store.kv.map.ShortObjectHashMap;

@InterfaceAudience.Private
final class BooleanStore<K> extends KeyValueContainer<K, Object> {
    /**
     * Compared by identity with the box classes in newPartition, so only the exact box class
     * selects a specialised map.
     */
    private Class<K> keyClass;

    BooleanStore(Class<K> keyClass) {
        super(Container.Type.TRANSIENT, keyClass, Object.class);

        this.keyClass = keyClass;
    }

    @Override
    protected KeyValueContainerPartition<K, Object> newPartition(int partitionId) {
        // The casts to HppcHashMap<K, Object> are unchecked; they hold because each branch pairs
        // the key class with the map built for it.
        if (keyClass == Byte.class) {
            return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new ByteObjectHashMap());
        }
        else if (keyClass == Short.class) {
            return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new ShortObjectHashMap());
        }
        else if (keyClass == Integer.class) {
            return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new IntObjectHashMap());
        }
        else if (keyClass == Long.class) {
            return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new LongObjectHashMap());
        }
        else if (keyClass == Float.class) {
            return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new FloatObjectHashMap());
        }
        else if (keyClass == Double.class) {
            return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new DoubleObjectHashMap());
        }
        else if (keyClass == Character.class) {
            return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new CharObjectHashMap());
        }
        // Fallback for every other key class, such as String or a custom type.
        return new BooleanStorePartition(partitionId, (HppcHashMap<K, Object>) new ObjectObjectHashMap());
    }

    final class BooleanStorePartition extends HppcHashContainerPartition<K, Object> {
        /**
         * Partitions start valid; the flag changes only through setValid.
         */
        private boolean valid = true;

        BooleanStorePartition(int partitionId, HppcHashMap<K, Object> values) {
            super(partitionId, values);
        }

        boolean getValid() {
            return valid;
        }

        void setValid(boolean valid) {
            this.valid = valid;
        }
    }
}
