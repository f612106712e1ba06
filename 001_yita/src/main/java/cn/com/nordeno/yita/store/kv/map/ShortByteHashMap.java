/*
 * Adapts an HPPC map keyed by primitive short with primitive byte values to HppcHashMap. Keys and
 * values are boxed on the way out and unboxed on the way in, so null keys or values throw
 * NullPointerException.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortByteOpenHashMap;

public class ShortByteHashMap implements HppcHashMap<Short, Byte> {

    final ShortByteOpenHashMap map;

    public ShortByteHashMap() {
        map = new ShortByteOpenHashMap();
    }

    @Override
    public void put(Short key, Byte value) {
        map.put(key, value);
    }

    @Override
    public Byte get(Short key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Short getKey(int index) {
        // Boxes the raw short at this slot; it is meaningful only where allocated() is true at
        // index.
        return map.keys[index];
    }

    @Override
    public Byte getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
        return map.containsKey(key);
    }

    @Override
    public Byte lget() {
        return map.lget();
    }

    @Override
    public void lset(Byte key) {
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
    public void addTo(Short key, Byte additionValue) {
        // Byte sums wrap: 127 plus 1 stores -128; an absent key just receives additionValue.
        map.addTo(key, additionValue);
    }


}
