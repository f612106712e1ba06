/*
 * Presents an HPPC short-to-char map as an HppcHashMap with Short keys and Character values.
 * Entries are scanned by slot index with allocated(), getKey and getValue. lget and lset must
 * follow a containsKey call that found the key.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ShortCharOpenHashMap;

public class ShortCharHashMap implements HppcHashMap<Short, Character> {

    final ShortCharOpenHashMap map;

    public ShortCharHashMap() {
        map = new ShortCharOpenHashMap();
    }

    @Override
    public void put(Short key, Character value) {
        map.put(key, value);
    }

    @Override
    public Character get(Short key) {
        // An absent key returns the char with code 0, boxed, never null.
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
    public Character getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Short key) {
        return map.containsKey(key);
    }

    @Override
    public Character lget() {
        return map.lget();
    }

    @Override
    public void lset(Character key) {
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
    public void addTo(Short key, Character additionValue) {
        // Char sums wrap modulo 65536, since char is an unsigned 16-bit type.
        map.addTo(key, additionValue);
    }


}
