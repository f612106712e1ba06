/*
 * Adapts HPPC's float-keyed Object-valued open hash map to HppcHashMap. Each Float key is unboxed,
 * so a null key throws NullPointerException, while values pass through as references. addTo is
 * refused because Object values have no addition.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatObjectOpenHashMap;

public class FloatObjectHashMap implements HppcHashMap<Float, Object> {

    final FloatObjectOpenHashMap<Object> map = new FloatObjectOpenHashMap<>();

    @Override
    public void put(Float key, Object value) {
        map.put(key, value);
    }

    @Override
    public Object get(Float key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Float getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Object getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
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
    public void addTo(Float key, Object additionValue) {
        // Always throws UnsupportedOperationException. Updates on this map must go through put, or
        // through containsKey followed by lset.
        throw new UnsupportedOperationException();
    }
}
