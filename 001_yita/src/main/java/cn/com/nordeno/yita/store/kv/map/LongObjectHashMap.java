/*
 * Stores object values under long keys by delegating each call to a single HPPC
 * LongObjectOpenHashMap. Keys are unboxed before use, values are held as references, and iteration
 * reads the shared slot arrays via allocated(), getKey and getValue. Numeric accumulation through
 * addTo is refused for object values.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.LongObjectOpenHashMap;

public class LongObjectHashMap implements HppcHashMap<Long, Object> {

    final LongObjectOpenHashMap<Object> map;

    public LongObjectHashMap() {
        map = new LongObjectOpenHashMap<>();
    }

    @Override
    public void put(Long key, Object value) {
        map.put(key, value);
    }

    @Override
    public Object get(Long key) {
        // Returns null both for a missing key and for a stored null value; use containsKey to tell
        // them apart.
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
    public Object getValue(int index) {
        // Only slots marked true in allocated() hold an entry.
        return map.values[index];
    }

    @Override
    public boolean containsKey(Long key) {
        return map.containsKey(key);
    }

    @Override
    public Object lget() {
        return map.lget();
    }

    @Override
    public void lset(Object value) {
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
    public void addTo(Long key, Object additionValue) {
        // There is no addition for object values, so each call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
