package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Arrays;

/**
 * An append-only short array that grows as needed. Not thread-safe.
 */
@InterfaceAudience.Private
public final class GrowableShortArray {
	private short[] array;
	private int count;

	public GrowableShortArray(int capacity) {
		this.array = new short[capacity];
	}

	/**
	 * Appends value.
	 */
	public void write(short value) {
		if (count == array.length) {
			array = Arrays.copyOf(array, Math.max(8, 2 * array.length));
		}
		array[count++] = value;
	}

	public short get(int index) {
		return array[index];
	}

	/**
	 * Forgets the written values and keeps the capacity.
	 */
	public void reset() {
		count = 0;
	}
}
