/*
 * Exposes an HPPC byte-to-double open hash map through the boxed HppcHashMap interface by
 * forwarding calls to openHashMap. Keys and values are stored as primitives, so values are boxed
 * or unboxed on each call.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteDoubleOpenHashMap;

public class ByteDoubleHashMap implements HppcHashMap<Byte, Double> {

	final ByteDoubleOpenHashMap openHashMap = new ByteDoubleOpenHashMap();

	@Override
	public void put(Byte key, Double value) {
		openHashMap.put(key, value);
	}

	@Override
	public Double get(Byte key) {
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
	public Double getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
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
	public void addTo(Byte key, Double additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
