/*
 * Exposes an HPPC map from object keys to primitive float values through HppcHashMap, boxing Float
 * at each boundary. Entries are read by index: a slot holds an entry only where allocated() is
 * true, and getKey and getValue share that index.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectFloatOpenHashMap;

public class ObjectFloatHashMap implements HppcHashMap<Object, Float> {

    final ObjectFloatOpenHashMap<Object> map;

    public ObjectFloatHashMap() {
        map = new ObjectFloatOpenHashMap<>();
    }

    @Override
    public void put(Object key, Float value) {
        map.put(key, value);
    }

    @Override
    public Float get(Object key) {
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
    public Float getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Float lget() {
        return map.lget();
    }

    @Override
    public void lset(Float key) {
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
    public void addTo(Object key, Float additionValue) {
        // Inserts additionValue for an absent key, else adds it to the stored value: 1.5f then
        // 2.0f gives 3.5f.
        map.addTo(key, additionValue);
    }


}
