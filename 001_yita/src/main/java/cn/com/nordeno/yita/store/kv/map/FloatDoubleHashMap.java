/*
 * Adapts HPPC's primitive float-to-double open hash map to HppcHashMap, forwarding every call to
 * the one wrapped map. Float and Double arguments are unboxed, so null throws
 * NullPointerException, and results come back boxed.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatDoubleOpenHashMap;

public class FloatDoubleHashMap implements HppcHashMap<Float, Double> {

    final FloatDoubleOpenHashMap map = new FloatDoubleOpenHashMap();

    @Override
    public void put(Float key, Double value) {
        map.put(key, value);
    }

    @Override
    public Double get(Float key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        // Exposes the wrapped map's live occupancy array rather than a copy. Entries turn true or
        // false as puts and clears run, so iterate only while the map is not being modified.
        return map.allocated;
    }

    @Override
    public Float getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Double getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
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
    public void addTo(Float key, Double additionValue) {
        map.addTo(key, additionValue);
    }
}
