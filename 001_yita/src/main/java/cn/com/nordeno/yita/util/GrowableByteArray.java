package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Arrays;

/**
 * An append-only byte array that grows as needed. Not thread-safe.
 */
@InterfaceAudience.Private
public final class GrowableByteArray {
	private byte[] array;
	private int size;

	public GrowableByteArray(int capacity) {
		this.array = new byte[capacity];
	}

	private void ensureCapacity(int capacity) {
		if (capacity > array.length) {
			array = Arrays.copyOf(array, Math.max(capacity, 2 * array.length));
		}
	}

	/**
	 * Appends b.
	 */
	public void write(byte b) {
		ensureCapacity(size + 1);
		array[size++] = b;
	}

	/**
	 * Appends len bytes of b from off.
	 */
	public void write(byte[] b, int off, int len) {
		ensureCapacity(size + len);
		System.arraycopy(b, off, array, size, len);
		size += len;
	}

	/**
	 * Number of bytes written.
	 */
	public int size() {
		return size;
	}

	/**
	 * Sets the number of bytes held, growing the array when needed. Setting it past the written
	 * bytes reserves room, e.g. for a header filled in later; writes continue after it.
	 */
	public void size(int size) {
		ensureCapacity(size);
		this.size = size;
	}

	/**
	 * Forgets the written bytes and keeps the capacity.
	 */
	public void reset() {
		size = 0;
	}

	/**
	 * The backing array itself, which may be longer than {@link #size()}.
	 */
	public byte[] getArray() {
		return array;
	}

	/**
	 * Shrinks the backing array to the written bytes and returns it.
	 */
	public byte[] trim() {
		if (array.length != size) {
			array = Arrays.copyOf(array, size);
		}
		return array;
	}

	/**
	 * A copy of the written bytes.
	 */
	public byte[] toArray() {
		return Arrays.copyOf(array, size);
	}
}
