/*
 * Keeps float values under int keys by forwarding every call to a single HPPC IntFloatOpenHashMap,
 * converting between boxed and primitive types. The internal slot arrays are reachable through
 * allocated(), getKey and getValue for iteration, and lget/lset act on the slot recorded by the
 * most recent containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.IntFloatOpenHashMap;

public class IntFloatHashMap implements HppcHashMap<Integer, Float> {

    final IntFloatOpenHashMap map;

    public IntFloatHashMap() {
        map = new IntFloatOpenHashMap();
    }

    @Override
    public void put(Integer key, Float value) {
        map.put(key, value);
    }

    @Override
    public Float get(Integer key) {
        // A missing key comes back as 0.0f, not null.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Integer getKey(int index) {
        // Only meaningful when allocated()[index] is true; other slots hold no entry.
        return map.keys[index];
    }

    @Override
    public Float getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Integer key) {
        return map.containsKey(key);
    }

    @Override
    public Float lget() {
        return map.lget();
    }

    @Override
    public void lset(Float value) {
        // Overwrites the value in the slot found by the last successful containsKey, avoiding a
        // second hash lookup.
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
    public void addTo(Integer key, Float additionValue) {
        map.addTo(key, additionValue);
    }
}
