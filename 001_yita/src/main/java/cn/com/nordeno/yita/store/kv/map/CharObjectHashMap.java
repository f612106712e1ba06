/*
 * Stores char keys with arbitrary object values in an HPPC open hash map behind the HppcHashMap
 * interface. Apart from addTo, the methods pass through to openHashMap, and iteration goes by slot
 * index through allocated(), getKey and getValue.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharObjectOpenHashMap;

public class CharObjectHashMap implements HppcHashMap<Character, Object> {

	final CharObjectOpenHashMap<Object> openHashMap = new CharObjectOpenHashMap<Object>();

	@Override
	public void put(Character key, Object value) {
		openHashMap.put(key, value);
	}

	@Override
	public Object get(Character key) {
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
	public Object getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Object lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Object value) {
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
	public void addTo(Character key, Object additionValue) {
		throw new UnsupportedOperationException();
	}

}
