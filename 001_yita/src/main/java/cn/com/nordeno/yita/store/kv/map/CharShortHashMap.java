/*
 * Adapts an HPPC char-to-short open hash map to the boxed HppcHashMap interface. Each operation is
 * forwarded to openHashMap, with boxing and unboxing at the boundary.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharShortOpenHashMap;

public class CharShortHashMap implements HppcHashMap<Character, Short> {

	final CharShortOpenHashMap openHashMap = new CharShortOpenHashMap();

	@Override
	public void put(Character key, Short value) {
		openHashMap.put(key, value);
	}

	@Override
	public Short get(Character key) {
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
	public Short getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Short lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Short value) {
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
	public void addTo(Character key, Short additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
