/*
 * Writes values to a DataOutputStream using serializations from a SerializationCache, which the
 * single-argument constructor creates for this stream alone. writeObject puts a one-byte tag
 * holding the serialization's cache index before the payload, so SerializedInputStream.readObject
 * can pick the same serialization. write(Object, Class) writes only the payload.
 */
package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link SerializedOutput} API的实现.
 * <p>
 * Note that the serialization cache is not thread-safe.
 * SerializedOutputStream may not be thread safe.
 * Thread safety is determined by the underlying stream and serialization registry.
 */
@InterfaceAudience.Private
public class SerializedOutputStream extends DataOutputStream implements SerializedOutput {
	final SerializationCache cache;
	/**
	 * 与OutputStream实例相关.
	 */
	public SerializedOutputStream(OutputStream outputStream){
		this(outputStream, new SerializationCache());
	}
	/**
	 * 与OutputStream实例相关
	 */
	public SerializedOutputStream(OutputStream outputStream, 
			SerializationCache cache){
		super(outputStream);
		this.cache = cache;
	}
	
	@Override
	public <T> void writeObject(T objectValue) throws IOException {
		if (cache == null) {
			throw new IllegalStateException();
		}
		// A null value has no class to look up, so it is tagged and written through the
		// NullReference serialization.
		if (objectValue == null){ 
			Serialization<NullReference> 
			serialization = 
				cache.getSerialization(
						NullReference.class);
			writeByte(serialization.getCacheIndex());
			serialization.serialize(null, this);
		} else {
			@SuppressWarnings("unchecked")
			Serialization<T> 
			serialization = 
				(Serialization<T>)cache.getSerialization(objectValue.getClass());
			if (serialization == null) {
				throw new UnsupportedOperationException();
			}
			// writeByte keeps the low eight bits of the index, so the tag round-trips through
			// readObject for indexes 0 to 255.
			writeByte(serialization.getCacheIndex());
			serialization.serialize(objectValue, this);
		}
	}

	@Override
	public <T> void write(Object objectValue, Class<T> objectClass) 
			throws IOException {
		if (cache == null) {
			throw new IllegalStateException();
		}
		Serialization<T> serialization = 
				cache.getSerialization(objectClass);
		if (serialization == null) {
			throw new UnsupportedOperationException();
		}
		// cast throws ClassCastException when the value is not an instance of objectClass, and
		// passes null through.
		serialization.serialize(objectClass.cast(objectValue), this);
	}
	
	public final SerializationCache getSerializationCache(){
		return cache;
	}
}
