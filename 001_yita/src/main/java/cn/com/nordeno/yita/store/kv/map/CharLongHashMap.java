/*
 * Exposes an HPPC char-to-long open hash map through the boxed HppcHashMap interface by delegating
 * each operation to openHashMap. Slot-index access through allocated(), getKey and getValue serves
 * as the iteration path.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharLongOpenHashMap;

public class CharLongHashMap implements HppcHashMap<Character, Long> {

	final CharLongOpenHashMap openHashMap = new CharLongOpenHashMap();

	@Override
	public void put(Character key, Long value) {
		openHashMap.put(key, value);
	}

	@Override
	public Long get(Character key) {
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
	public Long getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Long lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Long value) {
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
	public void addTo(Character key, Long additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
