/*
 * Holds int-to-int entries by delegating each call to a single HPPC IntIntOpenHashMap, unboxing
 * inputs and boxing outputs. Slot-level iteration reads allocated(), getKey and getValue, which
 * index the inner map's arrays in place, so indices stay valid only until a put causes a resize.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.IntIntOpenHashMap;

public class IntIntHashMap implements HppcHashMap<Integer, Integer> {

    final IntIntOpenHashMap map;

    public IntIntHashMap() {
        map = new IntIntOpenHashMap();
    }

    @Override
    public void put(Integer key, Integer value) {
        map.put(key, value);
    }

    @Override
    public Integer get(Integer key) {
        // Returns 0 for a key that is not present, so zero values need containsKey to be told
        // apart.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Integer getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Integer getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Integer key) {
        return map.containsKey(key);
    }

    @Override
    public Integer lget() {
        // Valid only right after containsKey returned true, since it reads that call's remembered
        // slot.
        return map.lget();
    }

    @Override
    public void lset(Integer value) {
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
    public void addTo(Integer key, Integer additionValue) {
        // Integer addition wraps: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
        map.addTo(key, additionValue);
    }
}
