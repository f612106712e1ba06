/*
 * Wraps HPPC's primitive double-keyed, float-valued open hash map behind HppcHashMap. Every call
 * delegates to the one map field, and Double and Float arguments are unboxed, so nulls throw
 * NullPointerException.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.DoubleFloatOpenHashMap;

public class DoubleFloatHashMap implements HppcHashMap<Double, Float> {

    final DoubleFloatOpenHashMap map = new DoubleFloatOpenHashMap();

    @Override
    public void put(Double key, Float value) {
        map.put(key, value);
    }

    @Override
    public Float get(Double key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Double getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Float getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Double key) {
        return map.containsKey(key);
    }

    @Override
    public Float lget() {
        // Returns the value at the slot remembered by the wrapped map's last containsKey call, so
        // it is only meaningful right after containsKey returned true.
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
    public void addTo(Double key, Float additionValue) {
        map.addTo(key, additionValue);
    }
}
