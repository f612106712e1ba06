/*
 * Maps long keys to short values by forwarding every operation to one HPPC LongShortOpenHashMap,
 * converting boxed arguments to primitives. Iteration reads allocated(), getKey and getValue over
 * the same live slot arrays, and lget/lset act on the slot remembered by the last containsKey.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.LongShortOpenHashMap;

public class LongShortHashMap implements HppcHashMap<Long, Short> {

    final LongShortOpenHashMap map;

    public LongShortHashMap() {
        map = new LongShortOpenHashMap();
    }

    @Override
    public void put(Long key, Short value) {
        // A null key or value throws NullPointerException on unboxing.
        map.put(key, value);
    }

    @Override
    public Short get(Long key) {
        // Missing keys yield the short 0.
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
    public Short getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Long key) {
        return map.containsKey(key);
    }

    @Override
    public Short lget() {
        return map.lget();
    }

    @Override
    public void lset(Short value) {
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
    public void addTo(Long key, Short additionValue) {
        // Short addition wraps: 30000 plus 5000 stores -30536.
        map.addTo(key, additionValue);
    }
}
