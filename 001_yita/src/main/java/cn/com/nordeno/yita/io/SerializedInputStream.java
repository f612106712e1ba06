/*
 * Reads values from a DataInputStream using serializations looked up in a SerializationCache.
 * read(Class) expects an untagged payload for a class the caller names. readObject first reads a
 * one-byte tag that selects the serialization by index, matching what
 * SerializedOutputStream.writeObject writes.
 */
package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link SerializedInput} API的实现.
 * <p>
 * Note that the {@link SerializationCache} is not thread-safe.
 * SerializedInputStream可能不是安全线程兼容安全性由底层流决定和序列化登记。
 */
@InterfaceAudience.Private
public class SerializedInputStream extends DataInputStream implements SerializedInput {
	final SerializationCache cache;
	/**
	 * 关联{@link InputStream}实例.
	 */
	public SerializedInputStream(InputStream inputStream){
		this(inputStream, new SerializationCache());
	}

	public SerializedInputStream(InputStream inputStream, SerializationCache cache) {
		super(inputStream);
		this.cache = cache;
	}

	@Override
	public <T> T read(Class<T> objectClass) throws IOException {
		if (cache == null) {
			throw new IllegalStateException();
		}
		Serialization<T> serialization = cache.getSerialization(objectClass);
		if (serialization == null) {
			throw new UnsupportedOperationException();
		}
		return serialization.deserialize(this);
	}

	@Override
	public Object readObject() throws IOException {
		if (cache == null) {
			throw new IllegalStateException();
		}
		// Masking makes the tag unsigned, so byte 0xFF yields index 255 instead of -1; only
		// indexes 0 to 255 can be addressed.
		int id = ((int)readByte()) & 0xff;
		Serialization<?> serialization = cache.getSerialization(id);
		if (serialization == null) {
			throw new UnsupportedOperationException();
		}
		return serialization.deserialize(this);
	}
	public final SerializationCache getSerializationCache(){
		return cache;
	}
}
