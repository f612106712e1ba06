/*
 * Puts an HPPC double-to-byte open hash map behind the boxed HppcHashMap interface. Calls are
 * forwarded to openHashMap after the Double key and Byte value are unboxed to primitives.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.DoubleByteOpenHashMap;

public class DoubleByteHashMap implements HppcHashMap<Double, Byte> {

	final DoubleByteOpenHashMap openHashMap = new DoubleByteOpenHashMap();

	@Override
	public void put(Double key, Byte value) {
		openHashMap.put(key, value);
	}

	@Override
	public Byte get(Double key) {
		return openHashMap.get(key);
	}

	@Override
	public boolean[] allocated() {
		return openHashMap.allocated;
	}

	@Override
	public Double getKey(int index) {
		return openHashMap.keys[index];
	}

	@Override
	public Byte getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Double key) {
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
	public void addTo(Double key, Byte additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
