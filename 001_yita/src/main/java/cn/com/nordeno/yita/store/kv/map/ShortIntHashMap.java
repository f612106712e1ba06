/*
 * Wraps an HPPC map from primitive short keys to primitive int values for HppcHashMap. Reading all
 * entries means scanning indices where allocated() is true and calling getKey and getValue with
 * that index.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortIntOpenHashMap;

public class ShortIntHashMap implements HppcHashMap<Short, Integer> {

    final ShortIntOpenHashMap map;

    public ShortIntHashMap() {
        map = new ShortIntOpenHashMap();
    }

    @Override
    public void put(Short key, Integer value) {
        map.put(key, value);
    }

    @Override
    public Integer get(Short key) {
        // A missing key gives 0, boxed, never null.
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
    public Integer getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
        return map.containsKey(key);
    }

    @Override
    public Integer lget() {
        return map.lget();
    }

    @Override
    public void lset(Integer key) {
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
    public void addTo(Short key, Integer additionValue) {
        // Int sums wrap on overflow: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE; an absent
        // key gets additionValue.
        map.addTo(key, additionValue);
    }


}
