/*
 * Backs the boxed HppcHashMap interface with an HPPC char-to-char open hash map. Each method
 * forwards to openHashMap, and lookups by slot index expose the map's internal keys, values and
 * allocated arrays.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharCharOpenHashMap;

public class CharCharHashMap implements HppcHashMap<Character, Character> {

	final CharCharOpenHashMap openHashMap = new CharCharOpenHashMap();

	@Override
	public void put(Character key, Character value) {
		openHashMap.put(key, value);
	}

	@Override
	public Character get(Character key) {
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
	public Character getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Character lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Character value) {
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
	public void addTo(Character key, Character additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
