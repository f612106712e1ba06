/*
 * Adapts HPPC's primitive float-to-byte open hash map to the boxed HppcHashMap interface. Each
 * method forwards to the one wrapped map, unboxing Float and Byte arguments, so null throws
 * NullPointerException, and boxing results.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.FloatByteOpenHashMap;

public class FloatByteHashMap implements HppcHashMap<Float, Byte> {

    final FloatByteOpenHashMap map = new FloatByteOpenHashMap();

    @Override
    public void put(Float key, Byte value) {
        map.put(key, value);
    }

    @Override
    public Byte get(Float key) {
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
    public Byte getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Float key) {
        return map.containsKey(key);
    }

    @Override
    public Byte lget() {
        return map.lget();
    }

    @Override
    public void lset(Byte value) {
        // Overwrites the value at the slot found by the wrapped map's most recent containsKey.
        // Call it only after containsKey returned true for the key being updated.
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
    public void addTo(Float key, Byte additionValue) {
        map.addTo(key, additionValue);
    }
}
