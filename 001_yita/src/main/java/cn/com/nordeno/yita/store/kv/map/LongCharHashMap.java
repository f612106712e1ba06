/*
 * Stores char values under long keys by delegating every operation to one HPPC
 * LongCharOpenHashMap, unboxing arguments and boxing results. The live slot arrays are exposed for
 * iteration through allocated(), getKey and getValue, and lget/lset reuse the slot found by the
 * most recent containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.LongCharOpenHashMap;

public class LongCharHashMap implements HppcHashMap<Long, Character> {

    final LongCharOpenHashMap map;

    public LongCharHashMap() {
        map = new LongCharOpenHashMap();
    }

    @Override
    public void put(Long key, Character value) {
        // A null key or value fails with NullPointerException on unboxing.
        map.put(key, value);
    }

    @Override
    public Character get(Long key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        // Returns the map's own array, not a copy; indices shift when a later put resizes the map.
        return map.allocated;
    }

    @Override
    public Long getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Character getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Long key) {
        return map.containsKey(key);
    }

    @Override
    public Character lget() {
        return map.lget();
    }

    @Override
    public void lset(Character value) {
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
    public void addTo(Long key, Character additionValue) {
        // Char addition wraps modulo 65536; an absent key is inserted with additionValue.
        map.addTo(key, additionValue);
    }
}
