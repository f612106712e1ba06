/*
 * Wraps HPPC's primitive float-to-long open hash map behind HppcHashMap, forwarding each call to
 * the single map field. Float and Long arguments are unboxed, so null throws NullPointerException,
 * and results are boxed.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatLongOpenHashMap;

public class FloatLongHashMap implements HppcHashMap<Float, Long> {

    final FloatLongOpenHashMap map = new FloatLongOpenHashMap();

    @Override
    public void put(Float key, Long value) {
        map.put(key, value);
    }

    @Override
    public Long get(Float key) {
        // A missing key returns the wrapped map's default long, 0, boxed. A stored zero and an
        // absent key therefore look alike here, so use containsKey to tell them apart.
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
    public Long getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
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
    public void addTo(Float key, Long additionValue) {
        map.addTo(key, additionValue);
    }
}
