/*
 * Wraps an HPPC object-to-short map for the HppcHashMap interface, boxing Short on reads and
 * unboxing it on writes, where a null argument throws NullPointerException. A missing key reads as
 * 0 from get.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectShortOpenHashMap;

public class ObjectShortHashMap implements HppcHashMap<Object, Short> {

    final ObjectShortOpenHashMap<Object> map;

    public ObjectShortHashMap() {
        map = new ObjectShortOpenHashMap<>();
    }

    @Override
    public void put(Object key, Short value) {
        map.put(key, value);
    }

    @Override
    public Short get(Object key) {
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
    public Short getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Short lget() {
        return map.lget();
    }

    @Override
    public void lset(Short key) {
        // Writes the slot located by the last containsKey; call it only after that returned true.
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
    public void addTo(Object key, Short additionValue) {
        // Short arithmetic wraps: a stored 32767 plus 1 becomes -32768. An absent key is inserted
        // with additionValue.
        map.addTo(key, additionValue);
    }


}
