/*
 * Boxed contract over HPPC maps: scan allocated() and read getKey or getValue at true slots, and
 * update in place via containsKey, then lget or lset.
 */
package cn.com.nordeno.yita.store.kv.map;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public interface HppcHashMap<K,V> {

    void put(K key, V value);

    V get(K key);

    boolean[] allocated();

    K getKey(int index);

    V getValue(int index);

    boolean containsKey(K key);

    V lget();

    void lset(V value);

    void addTo(K key, V additionValue);

    boolean isEmpty();

    int size();

    void clear();

}
