/*
 * Wraps HPPC's primitive float-keyed, char-valued open hash map behind HppcHashMap. Each call
 * delegates to the single map field, unboxing Float keys and Character values, so a null throws
 * NullPointerException, and boxing results.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatCharOpenHashMap;

public class FloatCharHashMap implements HppcHashMap<Float, Character> {

    final FloatCharOpenHashMap map = new FloatCharOpenHashMap();

    @Override
    public void put(Float key, Character value) {
        map.put(key, value);
    }

    @Override
    public Character get(Float key) {
        // An absent key yields the wrapped map's default char, boxed. The result alone cannot show
        // whether the key was present, so check with containsKey first.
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
    public Character getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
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
    public void addTo(Float key, Character additionValue) {
        map.addTo(key, additionValue);
    }
}
