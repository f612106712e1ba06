/*
 * Maps object keys to byte values by passing each call to a single HPPC ObjectByteOpenHashMap.
 * Keys are held as references and located by hashCode and equals, so a key mutated after insertion
 * may not be found. Slot-level iteration reads allocated(), getKey and getValue on the inner
 * arrays.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ObjectByteOpenHashMap;

public class ObjectByteHashMap implements HppcHashMap<Object, Byte> {

    final ObjectByteOpenHashMap<Object> map;

    public ObjectByteHashMap() {
        map = new ObjectByteOpenHashMap<>();
    }

    @Override
    public void put(Object key, Byte value) {
        map.put(key, value);
    }

    @Override
    public Byte get(Object key) {
        // An absent key returns byte 0, not null.
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Object getKey(int index) {
        // The key reference at a raw slot; check allocated() at that index first.
        return map.keys[index];
    }

    @Override
    public Byte getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Byte lget() {
        return map.lget();
    }

    @Override
    public void lset(Byte value) {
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
    public void addTo(Object key, Byte additionValue) {
        // Byte addition wraps: 120 plus 10 stores -126; an absent key is inserted with
        // additionValue.
        map.addTo(key, additionValue);
    }
}
