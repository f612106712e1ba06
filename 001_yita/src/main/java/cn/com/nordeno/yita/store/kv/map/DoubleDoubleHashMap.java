/*
 * Adapts HPPC's primitive double-to-double open hash map to the boxed HppcHashMap interface. Each
 * method forwards to the single wrapped map, unboxing arguments on the way in and boxing results
 * on the way out, so a null key or value throws NullPointerException.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.DoubleDoubleOpenHashMap;

public class DoubleDoubleHashMap implements HppcHashMap<Double, Double> {

    final DoubleDoubleOpenHashMap map = new DoubleDoubleOpenHashMap();

    @Override
    public void put(Double key, Double value) {
        map.put(key, value);
    }

    @Override
    public Double get(Double key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        // Returns the wrapped map's own slot-occupancy array, not a copy. Callers scan it and call
        // getKey or getValue only at indexes marked true.
        return map.allocated;
    }

    @Override
    public Double getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Double getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Double key) {
        return map.containsKey(key);
    }

    @Override
    public Double lget() {
        return map.lget();
    }

    @Override
    public void lset(Double value) {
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
    public void addTo(Double key, Double additionValue) {
        map.addTo(key, additionValue);
    }
}
