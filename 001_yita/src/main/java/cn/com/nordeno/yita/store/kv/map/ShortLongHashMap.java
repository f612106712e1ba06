/*
 * Puts an HPPC short-to-long hash map behind HppcHashMap, boxing Long values and Short keys at
 * each boundary. lget and lset read and write the value at the slot located by the last
 * containsKey, so they must follow a lookup that succeeded.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortLongOpenHashMap;

public class ShortLongHashMap implements HppcHashMap<Short, Long> {

    final ShortLongOpenHashMap map;

    public ShortLongHashMap() {
        map = new ShortLongOpenHashMap();
    }

    @Override
    public void put(Short key, Long value) {
        map.put(key, value);
    }

    @Override
    public Long get(Short key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        // Returns the live internal array; its indices match those passed to getKey and getValue.
        return map.allocated;
    }

    @Override
    public Short getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Long getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
        return map.containsKey(key);
    }

    @Override
    public Long lget() {
        return map.lget();
    }

    @Override
    public void lset(Long key) {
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
    public void addTo(Short key, Long additionValue) {
        map.addTo(key, additionValue);
    }


}
