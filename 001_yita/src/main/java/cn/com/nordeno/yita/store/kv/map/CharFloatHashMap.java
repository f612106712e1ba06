/*
 * Adapts an HPPC char-to-float open hash map to the boxed HppcHashMap interface. Operations are
 * forwarded to openHashMap, and callers iterate by index over the slots that allocated() marks
 * true.
 */
package cn.com.nordeno.yita.store.kv.map;

import com.carrotsearch.hppc.CharFloatOpenHashMap;

public class CharFloatHashMap implements HppcHashMap<Character, Float> {

	final CharFloatOpenHashMap openHashMap = new CharFloatOpenHashMap();

	@Override
	public void put(Character key, Float value) {
		openHashMap.put(key, value);
	}

	@Override
	public Float get(Character key) {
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
	public Float getValue(int index) {
		return openHashMap.values[index];
	}

	@Override
	public boolean containsKey(Character key) {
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
	public void addTo(Character key, Float additionValue) {
		openHashMap.addTo(key, additionValue);
	}

}
