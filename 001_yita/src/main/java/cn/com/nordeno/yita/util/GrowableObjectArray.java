package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * An array-backed list whose backing array has the given component type. Not thread-safe.
 * <p>
 * Unlike other lists, {@link #set(int, Object)} accepts an index at or past the size: the list
 * grows to index + 1, and the slots in between hold null.
 *
 * @param <T>
 */
@InterfaceAudience.Private
public class GrowableObjectArray<T> extends AbstractList<T> implements List<T>, RandomAccess {
	private T[] array;
	private int size;

	/**
	 * @param componentType class of the elements; a primitive class gives an Object array
	 */
	@SuppressWarnings("unchecked")
	public GrowableObjectArray(Class<?> componentType) {
		this.array = (T[]) Array.newInstance(componentType.isPrimitive() ? Object.class : componentType, 10);
	}

	private void ensureCapacity(int capacity) {
		if (capacity > array.length) {
			array = Arrays.copyOf(array, Math.max(capacity, 2 * array.length));
		}
	}

	private void checkIndex(int index, int bound) {
		if (index < 0 || index >= bound) {
			throw new IndexOutOfBoundsException("index: " + index + " size: " + size);
		}
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public T get(int index) {
		checkIndex(index, size);
		return array[index];
	}

	/**
	 * Replaces the element at index; an index at or past the size grows the list to index + 1.
	 * @return the previous element, null for a new slot
	 */
	@Override
	public T set(int index, T element) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("index: " + index + " size: " + size);
		}
		if (index >= size) {
			ensureCapacity(index + 1);
			size = index + 1;
			modCount++;
		}
		T previous = array[index];
		array[index] = element;
		return previous;
	}

	@Override
	public void add(int index, T element) {
		checkIndex(index, size + 1);
		ensureCapacity(size + 1);
		System.arraycopy(array, index, array, index + 1, size - index);
		array[index] = element;
		size++;
		modCount++;
	}

	@Override
	public T remove(int index) {
		checkIndex(index, size);
		T previous = array[index];
		System.arraycopy(array, index + 1, array, index, size - index - 1);
		array[--size] = null;
		modCount++;
		return previous;
	}

	@Override
	public void clear() {
		Arrays.fill(array, 0, size, null);
		size = 0;
		modCount++;
	}

	/**
	 * Shrinks the backing array to the size.
	 */
	public void trimToSize() {
		if (array.length != size) {
			array = Arrays.copyOf(array, size);
		}
	}
}
