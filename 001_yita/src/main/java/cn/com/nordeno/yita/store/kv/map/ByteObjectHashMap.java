/*
 * Keeps byte keys with arbitrary object values in an HPPC open hash map behind the HppcHashMap
 * interface. Apart from addTo, the operations are passed straight through to openHashMap.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteObjectOpenHashMap;

public class ByteObjectHashMap implements HppcHashMap<Byte, Object> {

	final ByteObjectOpenHashMap<Object> openHashMap = new ByteObjectOpenHashMap<Object>();

	@Override
	public void put(Byte key, Object value) {
		openHashMap.put(key, value);
	}

	@Override
	public Object get(Byte key) {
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
	public Object getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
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
	public void addTo(Byte key, Object additionValue) {
		throw new UnsupportedOperationException();
	}

}
