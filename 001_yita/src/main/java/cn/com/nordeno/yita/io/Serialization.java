package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Arrays;

/**
 * 序列化基类: 一个对象同时充当 {@link Serializer}, {@link Deserializer} 和
 * {@link SerializedComparator}.
 * <p>
 * A serialization made with a class handles exactly that class; one made without a class must
 * override the is*() checks. Each registered prototype gets a cache index from the
 * {@link SerializationRegistry}; the index is the id written in front of objects and is carried
 * over by {@link #copy()}.
 *
 * @param <T>
 */
@InterfaceAudience.Public
public abstract class Serialization<T> 
implements Serializer<T>, Deserializer<T>, SerializedComparator<T> {
	private final Class<?> objectClass;
	/**
	 * Index in the registry, set by {@link SerializationRegistry#register(Serialization)}; -1
	 * while unregistered.
	 */
	int cacheIndex = -1;

	/**
	 * A serialization with no class of its own.
	 */
	public Serialization() {
		this(null);
	}

	/**
	 * A serialization for objects of exactly objectClass.
	 * @param objectClass
	 */
	public Serialization(Class<?> objectClass) {
		this.objectClass = objectClass;
	}

	/**
	 * 注册表中的序号, or -1 when not registered.
	 * @return
	 */
	public final int getCacheIndex() {
		return cacheIndex;
	}

	@Override
	public Class<?> getSerializableClass() {
		return objectClass;
	}

	@Override
	public Class<?> getDeserializableClass() {
		return objectClass;
	}

	@Override
	public Class<?> getComparisonClass() {
		return objectClass;
	}

	@Override
	public boolean isSerializable(Class<?> clazz) {
		return objectClass != null && objectClass.equals(clazz);
	}

	@Override
	public boolean isDeserializable(Class<?> clazz) {
		return objectClass != null && objectClass.equals(clazz);
	}

	@Override
	public boolean isComparable(Class<?> clazz) {
		return objectClass != null && objectClass.equals(clazz);
	}

	/**
	 * Compares the serialized bytes as unsigned values, first differing byte first; a proper
	 * prefix sorts first.
	 */
	@Override
	public int compare(byte[] byte1, int offset1, int length1, 
			byte[] byte2, int offset2, int length2) {
		return Arrays.compareUnsigned(byte1, offset1, offset1 + length1, 
				byte2, offset2, offset2 + length2);
	}

	/**
	 * 深拷贝. The clone is unregistered (cache index -1).
	 */
	@Override
	public abstract Serialization<T> clone();

	/**
	 * 深拷贝 that keeps this serialization's cache index.
	 * @return
	 */
	public final Serialization<T> copy() {
		Serialization<T> copy = clone();
		copy.cacheIndex = cacheIndex;
		return copy;
	}
}
