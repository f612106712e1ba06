/*
 * Exposes an HPPC open-addressing map of int keys to byte values through the boxed HppcHashMap
 * interface, forwarding each call to one inner map. Callers iterate by scanning allocated() and
 * reading getKey and getValue at indices marked true, all of which index the same internal arrays.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.IntByteOpenHashMap;

public class IntByteHashMap implements HppcHashMap<Integer, Byte> {

    final IntByteOpenHashMap map;

    public IntByteHashMap() {
        map = new IntByteOpenHashMap();
    }

    @Override
    public void put(Integer key, Byte value) {
        map.put(key, value);
    }

    @Override
    public Byte get(Integer key) {
        // A missing key yields the byte default 0 boxed, never null, so use containsKey to tell it
        // from a stored 0.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        // Hands out the live occupancy array, not a copy; any resize from a later put makes
        // earlier indices stale.
        return map.allocated;
    }

    @Override
    public Integer getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Byte getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Integer key) {
        return map.containsKey(key);
    }

    @Override
    public Byte lget() {
        return map.lget();
    }

    @Override
    public void lset(Byte value) {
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
    public void addTo(Integer key, Byte additionValue) {
        // Byte addition wraps: a stored 120 plus 10 becomes -126.
        map.addTo(key, additionValue);
    }
}
