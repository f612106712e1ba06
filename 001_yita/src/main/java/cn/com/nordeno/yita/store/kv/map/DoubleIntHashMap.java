/*
 * Adapts HPPC's primitive double-to-int open hash map to HppcHashMap by forwarding each call to
 * the one wrapped map. Double and Integer arguments are unboxed, so a null throws
 * NullPointerException, and results are boxed.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.DoubleIntOpenHashMap;

public class DoubleIntHashMap implements HppcHashMap<Double,Integer> {

    final DoubleIntOpenHashMap map=new DoubleIntOpenHashMap();

    @Override
    public void put(Double key,Integer value) {
        map.put(key,value);
    }

    @Override
    public Integer get(Double key) {
        return map.get(key);
    }

    @Override
    public boolean[] allocated() {
        return map.allocated;
    }

    @Override
    public Double getKey(int index) {
        return map.keys[index];
    }

    @Override
    public Integer getValue(int index) {
        return map.values[index];
    }

    @Override
    public boolean containsKey(Double key) {
        return map.containsKey(key);
    }

    @Override
    public Integer lget() {
        return map.lget();
    }

    @Override
    public void lset(Integer value) {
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
    public void clear(){
        map.clear();
    }

    @Override
    public void addTo(Double key,Integer additionValue){
        // Delegates HPPC's add-or-insert. An existing key gets additionValue added to its stored
        // int, and an absent key is stored with additionValue itself. Both arguments are unboxed
        // first.
        map.addTo(key,additionValue);
    }
}
