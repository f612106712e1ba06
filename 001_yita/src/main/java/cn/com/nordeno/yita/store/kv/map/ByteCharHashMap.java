/*
 * Wraps an HPPC byte-to-char open hash map behind the boxed HppcHashMap interface: the arguments
 * are unboxed, the call is delegated to openHashMap, and the primitive result is boxed on the way
 * back.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteCharOpenHashMap;

public class ByteCharHashMap implements HppcHashMap<Byte, Character> {

	final ByteCharOpenHashMap openHashMap = new ByteCharOpenHashMap();

	@Override
	public void put(Byte key, Character value) {
		openHashMap.put(key, value);
	}

	@Override
	public Character get(Byte key) {
		return openHashMap.get(key);
	}

	@Override
	public boolean[] allocated() {
		return openHashMap.allocated;
	}

	@Override
	public Byte getKey(int index) {
		return openHashMap.keys[index];
	}

	@Override
	public Character getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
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
	public void addTo(Byte key, Character additionValue) {
		openHashMap.addTo(key, additionValue);
	}


}
