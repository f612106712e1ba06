/*
 * Stores double values under int keys by passing each operation to one HPPC IntDoubleOpenHashMap.
 * Index-based access through allocated(), getKey and getValue reads that map's internal slot
 * arrays directly, so a scan must check allocated() before reading, and must not overlap with puts
 * that could resize the arrays.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.IntDoubleOpenHashMap;

public class IntDoubleHashMap implements HppcHashMap<Integer, Double> {

    final IntDoubleOpenHashMap map;

    public IntDoubleHashMap() {
        map = new IntDoubleOpenHashMap();
    }

    @Override
    public void put(Integer key, Double value) {
        map.put(key, value);
    }

    @Override
    public Double get(Integer key) {
        // Absent keys return 0.0, indistinguishable from a stored 0.0 without containsKey.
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
    public Double getValue(int index) {
        // The index is a raw slot position; it holds an entry only where allocated() is true
        // there.
        return map.values[index];
    }

    @Override
    public boolean containsKey(Integer key) {
        return map.containsKey(key);
    }

    @Override
    public Double lget() {
        return map.lget();
    }

    @Override
    public void lset(Double value) {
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
    public void addTo(Integer key, Double additionValue) {
        // Adds to the existing value, or inserts additionValue when the key is absent; a huge sum
        // becomes Infinity rather than throwing.
        map.addTo(key, additionValue);
    }
}
