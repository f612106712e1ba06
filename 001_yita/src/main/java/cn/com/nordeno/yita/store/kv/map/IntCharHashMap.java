/*
 * Maps int keys to char values by delegating every call to a single HPPC IntCharOpenHashMap,
 * unboxing arguments and boxing results at the interface edge. Slot-level reads through
 * allocated(), getKey and getValue share its internal arrays, and lget/lset depend on the slot
 * remembered by the last containsKey call.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.IntCharOpenHashMap;

public class IntCharHashMap implements HppcHashMap<Integer, Character> {

    final IntCharOpenHashMap map;

    public IntCharHashMap() {
        map = new IntCharOpenHashMap();
    }

    @Override
    public void put(Integer key, Character value) {
        // A null key or value throws NullPointerException when it is unboxed for the primitive
        // map.
        map.put(key, value);
    }

    @Override
    public Character get(Integer key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Integer getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Character getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Integer key) {
        return map.containsKey(key);
    }

    @Override
    public Character lget() {
        // Reads the slot found by the previous containsKey, so call it only right after
        // containsKey returned true and before any put.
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
    public void addTo(Integer key, Character additionValue) {
        // Char addition wraps modulo 65536: 65535 plus 1 stores 0.
        map.addTo(key, additionValue);
    }
}
