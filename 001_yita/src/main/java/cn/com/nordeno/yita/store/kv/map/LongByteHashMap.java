/*
 * Maps long keys to byte values by forwarding each call to one HPPC LongByteOpenHashMap, with
 * boxing handled at the interface edge. Callers iterate by checking allocated() and reading getKey
 * and getValue at the same slot index, which stays valid only while no put resizes the arrays.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.LongByteOpenHashMap;

public class LongByteHashMap implements HppcHashMap<Long, Byte> {

    final LongByteOpenHashMap map;

    public LongByteHashMap() {
        map = new LongByteOpenHashMap();
    }

    @Override
    public void put(Long key, Byte value) {
        map.put(key, value);
    }

    @Override
    public Byte get(Long key) {
        // Missing keys give byte 0 rather than null.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Long getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Byte getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Long key) {
        return map.containsKey(key);
    }

    @Override
    public Byte lget() {
        // Depends on a preceding containsKey that returned true; it reads that call's slot.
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
    public void addTo(Long key, Byte additionValue) {
        // Byte addition wraps: 100 plus 100 stores -56.
        map.addTo(key, additionValue);
    }
}
