/*
 * Adapts an HPPC map with primitive short keys and object values to HppcHashMap. Because values
 * are references, get returns null for a missing key, so containsKey is the presence test.
 * Iteration uses allocated() with getKey and getValue at a shared index.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortObjectOpenHashMap;

public class ShortObjectHashMap implements HppcHashMap<Short, Object> {

    final ShortObjectOpenHashMap<Object> map;

    public ShortObjectHashMap() {
        map = new ShortObjectOpenHashMap<>();
    }

    @Override
    public void put(Short key, Object value) {
        map.put(key, value);
    }

    @Override
    public Object get(Short key) {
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
    public Object getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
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
    public void addTo(Short key, Object additionValue) {
        // Object values cannot be summed, so this always throws.
        throw new UnsupportedOperationException();
    }
}
