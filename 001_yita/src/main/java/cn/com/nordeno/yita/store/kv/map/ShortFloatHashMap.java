/*
 * Adapts an HPPC short-to-float map to HppcHashMap, converting Short and Float to and from
 * primitives on every call, so null arguments throw NullPointerException.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortFloatOpenHashMap;

public class ShortFloatHashMap implements HppcHashMap<Short, Float> {

    final ShortFloatOpenHashMap map;

    public ShortFloatHashMap() {
        map = new ShortFloatOpenHashMap();
    }

    @Override
    public void put(Short key, Float value) {
        map.put(key, value);
    }

    @Override
    public Float get(Short key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Short getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Float getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
        return map.containsKey(key);
    }

    @Override
    public Float lget() {
        return map.lget();
    }

    @Override
    public void lset(Float key) {
        // Stores into the slot found by the most recent containsKey, so it must follow a
        // containsKey that returned true.
        map.lset(key);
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
    public void addTo(Short key, Float additionValue) {
        // Increments the stored float, or inserts additionValue when the key is absent: 1.0f plus
        // 0.5f stores 1.5f.
        map.addTo(key, additionValue);
    }


}
