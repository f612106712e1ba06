/*
 * Wraps HPPC's primitive float-to-float open hash map behind the boxed HppcHashMap interface. Each
 * method delegates to the single map field, unboxing Float arguments, so a null throws
 * NullPointerException, and boxing results.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatFloatOpenHashMap;

public class FloatFloatHashMap implements HppcHashMap<Float, Float> {

    final FloatFloatOpenHashMap map = new FloatFloatOpenHashMap();

    @Override
    public void put(Float key, Float value) {
        map.put(key, value);
    }

    @Override
    public Float get(Float key) {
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
    public Float getValue(int index) {
        // Reads the value array directly at index and boxes the entry. A slot marked false in
        // allocated() holds no entry, so its value means nothing and should be skipped.
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
        return map.containsKey(key);
    }

    @Override
    public Float lget() {
        return map.lget();
    }

    @Override
    public void lset(Float value) {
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
    public void addTo(Float key, Float additionValue) {
        map.addTo(key, additionValue);
    }
}
