/*
 * Wraps an HPPC char-to-int open hash map so that it satisfies the boxed HppcHashMap interface.
 * Each call unboxes its arguments, forwards to openHashMap, and boxes any primitive result.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharIntOpenHashMap;

public class CharIntHashMap implements HppcHashMap<Character, Integer> {

	final CharIntOpenHashMap openHashMap = new CharIntOpenHashMap();

	@Override
	public void put(Character key, Integer value) {
		openHashMap.put(key, value);
	}

	@Override
	public Integer get(Character key) {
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
	public Integer getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Integer lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Integer value) {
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
	public void addTo(Character key, Integer additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
