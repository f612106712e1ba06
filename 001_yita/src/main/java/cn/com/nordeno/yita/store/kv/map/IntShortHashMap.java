/*
 * Keeps short values under int keys by passing each operation to a single HPPC
 * IntShortOpenHashMap, converting boxed arguments to primitives. Index-based reads through
 * allocated(), getKey and getValue walk the same internal slot arrays, and lget/lset work on the
 * slot remembered by the last containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.IntShortOpenHashMap;

public class IntShortHashMap implements HppcHashMap<Integer, Short> {

    final IntShortOpenHashMap map;

    public IntShortHashMap() {
        map = new IntShortOpenHashMap();
    }

    @Override
    public void put(Integer key, Short value) {
        // Null key or value throws NullPointerException during unboxing.
        map.put(key, value);
    }

    @Override
    public Short get(Integer key) {
        // An absent key returns the short 0.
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
    public Short getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Integer key) {
        return map.containsKey(key);
    }

    @Override
    public Short lget() {
        return map.lget();
    }

    @Override
    public void lset(Short value) {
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
    public void addTo(Integer key, Short additionValue) {
        // Short addition wraps: 32767 plus 1 stores -32768.
        map.addTo(key, additionValue);
    }
}
