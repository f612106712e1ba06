/*
 * Bridges an HPPC byte-to-int open hash map to the boxed HppcHashMap interface by delegating to
 * openHashMap. Iteration goes by raw slot index through allocated(), getKey and getValue rather
 * than through an iterator.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteIntOpenHashMap;

public class ByteIntHashMap implements HppcHashMap<Byte, Integer> {

	final ByteIntOpenHashMap openHashMap = new ByteIntOpenHashMap();

	@Override
	public void put(Byte key, Integer value) {
		openHashMap.put(key, value);
	}

	@Override
	public Integer get(Byte key) {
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
	public Integer getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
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
	public void addTo(Byte key, Integer additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
