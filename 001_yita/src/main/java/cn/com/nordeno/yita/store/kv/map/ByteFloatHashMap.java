/*
 * Puts an HPPC byte-to-float open hash map behind the boxed HppcHashMap interface. Each call is
 * forwarded to openHashMap after its arguments are unboxed, and the primitive result is boxed on
 * return.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteFloatOpenHashMap;

public class ByteFloatHashMap implements HppcHashMap<Byte, Float> {

	final ByteFloatOpenHashMap openHashMap = new ByteFloatOpenHashMap();

	@Override
	public void put(Byte key, Float value) {
		openHashMap.put(key, value);
	}

	@Override
	public Float get(Byte key) {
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
	public Float getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
		return openHashMap.containsKey(key);
	}

	@Override
	public Float lget() {
		return openHashMap.lget();
	}

	@Override
	public void lset(Float value) {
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
	public void addTo(Byte key, Float additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
