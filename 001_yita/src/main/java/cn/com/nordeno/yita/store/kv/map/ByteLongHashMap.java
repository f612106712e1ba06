/*
 * Serves byte keys with long values from an HPPC open hash map through the boxed HppcHashMap
 * interface, forwarding each operation to openHashMap and boxing or unboxing at the boundary.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteLongOpenHashMap;

public class ByteLongHashMap implements HppcHashMap<Byte, Long> {

	final ByteLongOpenHashMap openHashMap = new ByteLongOpenHashMap();

	@Override
	public void put(Byte key, Long value) {
		openHashMap.put(key, value);
	}

	@Override
	public Long get(Byte key) {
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
	public Long getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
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
	public void addTo(Byte key, Long additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
