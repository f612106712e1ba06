package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Arrays;

/**
 * An append-only int array that grows as needed. Not thread-safe.
 * <p>
 * Equality and hash code cover the written values only, not the spare capacity.
 */
@InterfaceAudience.Private
public final class GrowableIntArray {
	private int[] array;
	private int count;

	public GrowableIntArray(int capacity) {
		this.array = new int[capacity];
	}

	/**
	 * Appends value.
	 */
	public void write(int value) {
		if (count == array.length) {
			array = Arrays.copyOf(array, Math.max(8, 2 * array.length));
		}
		array[count++] = value;
	}

	public int get(int index) {
		return array[index];
	}

	/**
	 * True when value is among the written values.
	 */
	public boolean contains(int value) {
		for (int i = 0; i < count; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Number of values written.
	 */
	public int count() {
		return count;
	}

	/**
	 * Forgets the written values and keeps the capacity.
	 */
	public void reset() {
		count = 0;
	}

	/**
	 * Shrinks the backing array to the written values and returns it.
	 */
	public int[] trim() {
		if (array.length != count) {
			array = Arrays.copyOf(array, count);
		}
		return array;
	}

	/**
	 * The backing array itself, which may be longer than {@link #count()}.
	 */
	public int[] getArray() {
		return array;
	}

	/**
	 * A copy of the written values.
	 */
	public int[] getTrimmedArray() {
		return Arrays.copyOf(array, count);
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int i = 0; i < count; i++) {
			h = 31 * h + array[i];
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GrowableIntArray)) {
			return false;
		}
		GrowableIntArray other = (GrowableIntArray) obj;
		return Arrays.equals(array, 0, count, other.array, 0, other.count);
	}

	@Override
	public String toString() {
		return Arrays.toString(getTrimmedArray());
	}
}
