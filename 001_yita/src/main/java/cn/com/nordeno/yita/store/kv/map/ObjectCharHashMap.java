/*
 * Stores char values under object keys by forwarding every method to one HPPC
 * ObjectCharOpenHashMap. Keys are matched through hashCode and equals and held by reference, while
 * values are unboxed chars. Iteration walks allocated() with getKey and getValue, and lget/lset
 * reuse the slot found by the most recent containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectCharOpenHashMap;

public class ObjectCharHashMap implements HppcHashMap<Object, Character> {

    final ObjectCharOpenHashMap<Object> map;

    public ObjectCharHashMap() {
        map = new ObjectCharOpenHashMap<>();
    }

    @Override
    public void put(Object key, Character value) {
        // A null value throws NullPointerException when unboxed to char.
        map.put(key, value);
    }

    @Override
    public Character get(Object key) {
        // A missing key yields char 0 rather than null.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Object getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Character getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Character lget() {
        // Valid only right after containsKey returned true, because it reads that call's slot.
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
    public void addTo(Object key, Character additionValue) {
        // Char addition wraps modulo 65536: 65535 plus 1 stores 0.
        map.addTo(key, additionValue);
    }
}
