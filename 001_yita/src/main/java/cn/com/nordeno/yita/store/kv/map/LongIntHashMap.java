/*
 * Stores int values under long keys by delegating every call to a single HPPC LongIntOpenHashMap,
 * unboxing inputs and boxing outputs. Iterating callers scan allocated() and read getKey and
 * getValue at marked indices, all pointing into the same live arrays that a resizing put replaces.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.LongIntOpenHashMap;

public class LongIntHashMap implements HppcHashMap<Long, Integer> {

    final LongIntOpenHashMap map;

    public LongIntHashMap() {
        map = new LongIntOpenHashMap();
    }

    @Override
    public void put(Long key, Integer value) {
        map.put(key, value);
    }

    @Override
    public Integer get(Long key) {
        // Missing keys come back as 0, the same as a stored zero.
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
    public Integer getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Long key) {
        return map.containsKey(key);
    }

    @Override
    public Integer lget() {
        return map.lget();
    }

    @Override
    public void lset(Integer value) {
        // Writes to the slot that the last successful containsKey located, avoiding a second
        // lookup.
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
    public void addTo(Long key, Integer additionValue) {
        // Int addition wraps: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
        map.addTo(key, additionValue);
    }
}
