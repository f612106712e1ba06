/*
 * Adapts HPPC's primitive double-to-short open hash map to HppcHashMap. Each method delegates to
 * the one wrapped map, unboxing Double and Short arguments (a null throws NullPointerException)
 * and boxing results.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.DoubleShortOpenHashMap;

public class DoubleShortHashMap implements HppcHashMap<Double, Short> {

    final DoubleShortOpenHashMap map = new DoubleShortOpenHashMap();

    @Override
    public void put(Double key, Short value) {
        map.put(key, value);
    }

    @Override
    public Short get(Double key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Double getKey(int index) {
        // Reads the key array directly and boxes the entry. The result means something only where
        // allocated()[index] is true, and an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return map.keys[index];
    }

    @Override
    public Short getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Double key) {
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
    public void addTo(Double key, Short additionValue) {
        map.addTo(key, additionValue);
    }
}
