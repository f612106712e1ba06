/*
 * Presents an HPPC char-to-double open hash map through the boxed HppcHashMap interface,
 * delegating each operation to openHashMap. The Character and Double arguments are unboxed to
 * primitives before they are stored.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharDoubleOpenHashMap;

public class CharDoubleHashMap implements HppcHashMap<Character, Double> {

	final CharDoubleOpenHashMap openHashMap = new CharDoubleOpenHashMap();

	@Override
	public void put(Character key, Double value) {
		openHashMap.put(key, value);
	}

	@Override
	public Double get(Character key) {
		return openHashMap.get(key);
	}

	@Override
	public boolean[] allocated() {
		return openHashMap.allocated;
	}

	@Override
	public Character getKey(int index) {
		return openHashMap.keys[index];
	}

	@Override
	public Double getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Double lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Double value) {
		openHashMap.lset(value);
	}

	@Override
	public boolean isEmpty() {
		return openHashMap.isEmpty();
	}

	@Override
	public int size() {
		return openHashMap.size();
	}

	@Override
	public void clear() {
		openHashMap.clear();
	}

	@Override
	public void addTo(Character key, Double additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
