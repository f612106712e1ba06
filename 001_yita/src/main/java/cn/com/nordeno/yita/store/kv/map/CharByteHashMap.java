/*
 * Wraps an HPPC char-to-byte open hash map in the boxed HppcHashMap interface so that generic
 * callers can use a primitive-backed map. Calls go through openHashMap, and boxing happens at each
 * boundary.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharByteOpenHashMap;

public class CharByteHashMap implements HppcHashMap<Character, Byte> {

	final CharByteOpenHashMap openHashMap = new CharByteOpenHashMap();

	@Override
	public void put(Character key, Byte value) {
		openHashMap.put(key, value);
	}

	@Override
	public Byte get(Character key) {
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
	public Byte getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Byte lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Byte value) {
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
	public void addTo(Character key, Byte additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
