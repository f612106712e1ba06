/*
 * Adapts an HPPC map from object keys to primitive int values to HppcHashMap. Passing a null
 * Integer to put, lset or addTo throws NullPointerException on unboxing. lget and lset are valid
 * only after containsKey has just returned true for the key whose value they read or write.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectIntOpenHashMap;

public class ObjectIntHashMap implements HppcHashMap<Object, Integer> {

    final ObjectIntOpenHashMap<Object> map;

    public ObjectIntHashMap() {
        map = new ObjectIntOpenHashMap<>();
    }

    @Override
    public void put(Object key, Integer value) {
        map.put(key, value);
    }

    @Override
    public Integer get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Object getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Integer getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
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
    public void addTo(Object key, Integer additionValue) {
        // Sums with int wraparound: a stored Integer.MAX_VALUE plus 1 becomes Integer.MIN_VALUE.
        map.addTo(key, additionValue);
    }


}
