/*
 * Maps long keys to float values by passing each call to one HPPC LongFloatOpenHashMap and
 * converting between boxed and primitive types. Slot-level access via allocated(), getKey and
 * getValue shares the inner arrays, while lget/lset operate on the slot recorded by the last
 * containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.LongFloatOpenHashMap;

public class LongFloatHashMap implements HppcHashMap<Long, Float> {

    final LongFloatOpenHashMap map;

    public LongFloatHashMap() {
        map = new LongFloatOpenHashMap();
    }

    @Override
    public void put(Long key, Float value) {
        map.put(key, value);
    }

    @Override
    public Float get(Long key) {
        // A missing key yields 0.0f, not null.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Long getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Float getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Long key) {
        return map.containsKey(key);
    }

    @Override
    public Float lget() {
        // Only valid immediately after containsKey returned true with no intervening put.
        return map.lget();
    }

    @Override
    public void lset(Float value) {
        map.lset(value);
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
    public void addTo(Long key, Float additionValue) {
        // Adds to the current value, or stores additionValue when the key is new.
        map.addTo(key, additionValue);
    }
}
