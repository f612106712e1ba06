/*
 * Wraps HPPC's primitive float-to-short open hash map behind the boxed HppcHashMap interface. Each
 * method forwards to the one wrapped map, unboxing Float and Short arguments, so a null throws
 * NullPointerException, and boxing results.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatShortOpenHashMap;

public class FloatShortHashMap implements HppcHashMap<Float, Short> {

    final FloatShortOpenHashMap map = new FloatShortOpenHashMap();

    @Override
    public void put(Float key, Short value) {
        map.put(key, value);
    }

    @Override
    public Short get(Float key) {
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
    public Short getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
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
    public void addTo(Float key, Short additionValue) {
        // Delegates HPPC's add-or-insert. additionValue is added to the short already stored under
        // key, or stored as the first value when the key is absent.
        map.addTo(key, additionValue);
    }
}
