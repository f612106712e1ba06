/*
 * Puts an HPPC object-to-long hash map behind HppcHashMap, converting between Long and long at
 * each call. Iteration goes over slot indices: skip those where allocated() is false, then read
 * getKey and getValue at the same index.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectLongOpenHashMap;

public class ObjectLongHashMap implements HppcHashMap<Object, Long> {

    final ObjectLongOpenHashMap<Object> map;

    public ObjectLongHashMap() {
        map = new ObjectLongOpenHashMap<>();
    }

    @Override
    public void put(Object key, Long value) {
        map.put(key, value);
    }

    @Override
    public Long get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        // This is the map's live internal array, so a later insertion that grows the table can
        // leave a held reference describing an old layout.
        return map.allocated;
    }

    @Override
    public Object getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Long getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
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
    public void addTo(Object key, Long additionValue) {
        map.addTo(key, additionValue);
    }


}
