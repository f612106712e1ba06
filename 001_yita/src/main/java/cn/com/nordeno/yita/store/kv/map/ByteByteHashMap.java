/*
 * Adapts an HPPC byte-to-byte open hash map to the boxed HppcHashMap interface by unboxing the
 * arguments and forwarding them to openHashMap. Callers walk the entries by scanning allocated()
 * for true slots and reading getKey and getValue at those indexes.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.ByteByteOpenHashMap;

public class ByteByteHashMap implements HppcHashMap<Byte, Byte> {

	final ByteByteOpenHashMap openHashMap = new ByteByteOpenHashMap();

	@Override
	public void put(Byte key, Byte value) {
		openHashMap.put(key, value);
	}

	@Override
	public Byte get(Byte key) {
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
	public Byte getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Byte key) {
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
	public void addTo(Byte key, Byte additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
