/*
 * Keeps copies of serializations per instance, looked up both by object class and by the compact
 * index the registry assigned. On a miss, either lookup asks the registry from YITA.getInstance()
 * for a copy. The copy is stored under its index, and also under its class when a class was given,
 * so later lookups on the same cache reuse that instance. Storage is a plain HashMap and array
 * with no locking.
 */
package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableObjectArray;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 序列化类的缓存. Not thread-safe.
 *
 */
@InterfaceAudience.Private
public class SerializationCache {
	static final Logger LOG = LoggerFactory.getLogger(SerializationCache.class);
	/**
	 * Shared by every cache, so each instance gets a distinct cacheId for its log messages, such
	 * as SerializationCache.3.
	 */
	static final AtomicInteger idCounter = new AtomicInteger(0);
	/**
	 * 序列化映射
	 */
	final HashMap<Class<?>, Serialization<?>> serializationsByClass =
			new HashMap<Class<?>, Serialization<?>>();
	/**
	 * 序号映射
	 */
	final GrowableObjectArray<Serialization<?>> serializationsById =
			new GrowableObjectArray<Serialization<?>>(Serialization.class);
	final int cacheId = idCounter.getAndIncrement();

	@SuppressWarnings("unchecked")
	public final <T> Serialization<T> getSerialization(Class<T> objectClass) {
		Serialization<T> result = (Serialization<T>) serializationsByClass.get(objectClass);
		if (result == null) {
			LOG.trace("{}: retrieving serialization: {}", this, objectClass);
			result = YITA.getInstance().getSerializationRegistry().newSerialization(objectClass);
			assert(result != null && result.getCacheIndex() >= 0);
			cacheSerialization(result, objectClass);
		}
		return result;
	}

	/**
	 * An out-of-range index or an empty slot falls through to the registry, which copies the
	 * prototype at that position. The copy is cached under the index only, because no class is
	 * known here.
	 */
	public final Serialization<?> getSerialization(int index) {
		Serialization<?> result = null;
		if (0 <= index && index < serializationsById.size()) {
			result = serializationsById.get(index);
		}
		if (result == null) {
			LOG.trace("{}: retrieving serialization: {}", this, index);
			result = YITA.getInstance().getSerializationRegistry().cloneSerializationById(index);
			cacheSerialization(result, null);
		}
		return result;
	}

	private final <T> void cacheSerialization(Serialization<?> serialization, 
			Class<T> objectClass){
		if (serialization == null) {
			throw new IllegalArgumentException();
		}
		serializationsById.set(serialization.getCacheIndex(), serialization);
		if (objectClass != null) {
			serializationsByClass.put(objectClass, serialization);
		}
		LOG.trace("{}: cached {}: id: {} serialization: {}", this,
				objectClass, serialization.getCacheIndex(), serialization);
	}

	@Override
	public String toString(){ 
		StringBuilder sb = 
				new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(".");
		sb.append(cacheId);
		return sb.toString();
	}
}
