/*
 * Exposes an HPPC map from primitive short keys to primitive short values as an HppcHashMap,
 * boxing Short on reads and unboxing on writes, where a null argument throws NullPointerException.
 * get yields 0 for an absent key.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortShortOpenHashMap;

public class ShortShortHashMap implements HppcHashMap<Short, Short> {

    final ShortShortOpenHashMap map;

    public ShortShortHashMap() {
        map = new ShortShortOpenHashMap();
    }

    @Override
    public void put(Short key, Short value) {
        map.put(key, value);
    }

    @Override
    public Short get(Short key) {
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
    public Short getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
        return map.containsKey(key);
    }

    @Override
    public Short lget() {
        return map.lget();
    }

    @Override
    public void lset(Short key) {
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
    public void addTo(Short key, Short additionValue) {
        // Short sums wrap: a stored 32767 plus 1 becomes -32768; an unseen key is inserted with
        // additionValue.
        map.addTo(key, additionValue);
    }


}
