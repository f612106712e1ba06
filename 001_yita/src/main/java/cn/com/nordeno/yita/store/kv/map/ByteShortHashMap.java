/*
 * Adapts an HPPC byte-to-short open hash map to the boxed HppcHashMap interface, unboxing the
 * arguments, delegating to openHashMap and boxing the results.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteShortOpenHashMap;

public class ByteShortHashMap implements HppcHashMap<Byte, Short> {

	final ByteShortOpenHashMap openHashMap = new ByteShortOpenHashMap();

	@Override
	public void put(Byte key, Short value) {
		openHashMap.put(key, value);
	}

	@Override
	public Short get(Byte key) {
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
	public Short getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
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
	public void addTo(Byte key, Short additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
