/*
 * Adapts HPPC's primitive float-to-int open hash map to HppcHashMap. Every call forwards to the
 * one wrapped map, with Float and Integer arguments unboxed, so a null throws
 * NullPointerException, and results boxed.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatIntOpenHashMap;

public class FloatIntHashMap implements HppcHashMap<Float, Integer> {

    final FloatIntOpenHashMap map = new FloatIntOpenHashMap();

    @Override
    public void put(Float key, Integer value) {
        map.put(key, value);
    }

    @Override
    public Integer get(Float key) {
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
    public Integer getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
        // Besides reporting presence, the wrapped map records the slot it found, which lget and
        // lset then read or overwrite. A later containsKey replaces that remembered slot.
        return map.containsKey(key);
    }

    @Override
    public Integer lget() {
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
    public void addTo(Float key, Integer additionValue) {
        map.addTo(key, additionValue);
    }
}
