/*
 * Wraps an HPPC open-addressing map from object keys to primitive double values behind
 * HppcHashMap, boxing Double on every call. Callers walk entries by checking allocated() and
 * reading getKey and getValue at the same slot index. lget and lset act on the slot found by the
 * containsKey call just before them.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectDoubleOpenHashMap;

public class ObjectDoubleHashMap implements HppcHashMap<Object, Double> {

    final ObjectDoubleOpenHashMap<Object> map;

    public ObjectDoubleHashMap() {
        map = new ObjectDoubleOpenHashMap<>();
    }

    @Override
    public void put(Object key, Double value) {
        map.put(key, value);
    }

    @Override
    public Double get(Object key) {
        // A missing key yields 0.0, not null, so only containsKey can tell it apart from a stored
        // zero.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Object getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Double getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Double lget() {
        return map.lget();
    }

    @Override
    public void lset(Double key) {
        map.lset(key);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }


    @Override
    public void addTo(Object key, Double additionValue) {
        map.addTo(key, additionValue);
    }


}
