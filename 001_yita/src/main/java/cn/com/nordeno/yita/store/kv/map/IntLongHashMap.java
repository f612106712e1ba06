/*
 * Maps int keys to long values by forwarding every method to one HPPC IntLongOpenHashMap, boxing
 * at the interface boundary. Iteration uses the occupancy array from allocated() together with
 * getKey and getValue, all indexing the same live internal arrays, and lget/lset reuse the slot of
 * the last containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.IntLongOpenHashMap;

public class IntLongHashMap implements HppcHashMap<Integer, Long> {

    final IntLongOpenHashMap map;

    public IntLongHashMap() {
        map = new IntLongOpenHashMap();
    }

    @Override
    public void put(Integer key, Long value) {
        map.put(key, value);
    }

    @Override
    public Long get(Integer key) {
        // A missing key yields 0L, never null.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        // This is the inner map's own array; writing to it corrupts the map.
        return map.allocated;
    }

    @Override
    public Integer getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Long getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Integer key) {
        return map.containsKey(key);
    }

    @Override
    public Long lget() {
        return map.lget();
    }

    @Override
    public void lset(Long value) {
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
    public void addTo(Integer key, Long additionValue) {
        // Long addition wraps silently on overflow; an absent key is inserted with additionValue.
        map.addTo(key, additionValue);
    }
}
