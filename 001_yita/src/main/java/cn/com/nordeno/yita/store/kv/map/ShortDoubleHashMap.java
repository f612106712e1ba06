/*
 * Exposes an HPPC map from primitive short keys to primitive double values through HppcHashMap,
 * boxing at each call. Callers iterate slots where allocated() is true; the key and value of one
 * entry share a slot index.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortDoubleOpenHashMap;

public class ShortDoubleHashMap implements HppcHashMap<Short, Double> {

    final ShortDoubleOpenHashMap map;

    public ShortDoubleHashMap() {
        map = new ShortDoubleOpenHashMap();
    }

    @Override
    public void put(Short key, Double value) {
        map.put(key, value);
    }

    @Override
    public Double get(Short key) {
        // Missing keys read as 0.0 rather than null; check containsKey to tell them apart.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Short getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Double getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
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
    public void addTo(Short key, Double additionValue) {
        // Adds to an existing value or inserts additionValue for a new key, e.g. 0.5 plus 0.25
        // stores 0.75.
        map.addTo(key, additionValue);
    }


}
