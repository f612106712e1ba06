/*
 * Wraps HPPC's primitive double-to-long open hash map behind the boxed HppcHashMap interface.
 * Every method forwards to the single map field, with Double and Long arguments unboxed, so null
 * arguments throw NullPointerException.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.DoubleLongOpenHashMap;

public class DoubleLongHashMap implements HppcHashMap<Double, Long> {

    final DoubleLongOpenHashMap map = new DoubleLongOpenHashMap();

    @Override
    public void put(Double key, Long value) {
        map.put(key, value);
    }

    @Override
    public Long get(Double key) {
        // For an absent key the wrapped map yields its default long, 0, boxed here, so a 0 result
        // cannot tell a missing key from a stored zero. Use containsKey to distinguish them.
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
    public Long getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Double key) {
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
    public void addTo(Double key, Long additionValue) {
        map.addTo(key, additionValue);
    }
}
