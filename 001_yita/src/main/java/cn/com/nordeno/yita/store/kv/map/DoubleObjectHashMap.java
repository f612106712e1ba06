/*
 * Wraps HPPC's double-keyed Object-valued open hash map behind HppcHashMap, unboxing each Double
 * key while values pass through as references. addTo is refused because an Object value has
 * nothing to add to.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.DoubleObjectOpenHashMap;

public class DoubleObjectHashMap implements HppcHashMap<Double, Object> {

    final DoubleObjectOpenHashMap<Object> map = new DoubleObjectOpenHashMap<>();

    @Override
    public void put(Double key, Object value) {
        map.put(key, value);
    }

    @Override
    public Object get(Double key) {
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
    public Object getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Double key) {
        return map.containsKey(key);
    }

    @Override
    public Object lget() {
        return map.lget();
    }

    @Override
    public void lset(Object value) {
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
    public void addTo(Double key, Object additionValue) {
        // Every call fails with UnsupportedOperationException, whatever the arguments.
        // Object-valued maps only support put, lset and reads.
        throw new UnsupportedOperationException();
    }
}
