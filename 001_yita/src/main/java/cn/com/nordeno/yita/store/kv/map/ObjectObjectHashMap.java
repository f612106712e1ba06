/*
 * Adapts an HPPC map with object keys and object values to HppcHashMap. Because values are
 * references, get returns null for a missing key. Slots are read by index through allocated(),
 * getKey and getValue, and lget and lset reuse the slot found by the preceding containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectObjectOpenHashMap;

public class ObjectObjectHashMap implements HppcHashMap<Object, Object> {

    final ObjectObjectOpenHashMap<Object, Object> map;

    public ObjectObjectHashMap() {
        map = new ObjectObjectOpenHashMap<>();
    }

    @Override
    public void put(Object key, Object value) {
        map.put(key, value);
    }

    @Override
    public Object get(Object key) {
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
    public Object getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Object lget() {
        return map.lget();
    }

    @Override
    public void lset(Object key) {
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
    public void addTo(Object key, Object additionValue) {
        // Summing has no meaning for arbitrary objects, so this variant rejects every call.
        throw new UnsupportedOperationException();
    }


}
