/*
 * Holds prototype serializations in registration order, where a prototype's list position becomes
 * its cacheIndex, and also keeps a map from object class to serialization. Entries come from
 * register calls or from io.serializations configuration values. A single class name there is a
 * whole Serialization or a combined serializer and deserializer, while a semicolon list is
 * assembled into a CompositeSerialization. Class lookups try the map first, then the first
 * prototype that accepts the class, and memoize a copy. SerializationCache calls newSerialization
 * and cloneSerializationById to get the result of copy() on a prototype.
 */
package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可复制序列化的可扩展查找表。还可以加载用户配置的序列化程序。.
 * <p>
 * A {@link SerializationCache} maps registered serialization prototypes to compact integer identifiers.
 * Each serialization prototype is cloned when the serialization cache is first accessed.
 */
@InterfaceAudience.Public
public final 
class SerializationRegistry 
implements Iterable<Serialization<?>> {
	public static final 
	String CONFIG_PARAM = 
			"io.serializations";
	static final 
	Logger LOG = 
			LoggerFactory.getLogger(
					SerializationRegistry.class);
	/**
	 * Filled by register for serializations that report a class, and by getSerialization with
	 * copies found by scanning; it is a concurrent map so lookups take no lock.
	 */
	private final 
	ConcurrentHashMap<Class<?>, Serialization<?>> serializationsByClass = 
					new ConcurrentHashMap<Class<?>, Serialization<?>>();
	/**
	 * Position in this list is what register assigns as each prototype's cacheIndex; it is
	 * copy-on-write, so iteration sees a snapshot while register appends.
	 */
	private final 
	CopyOnWriteArrayList<Serialization<?>> serializations = 
					new CopyOnWriteArrayList<Serialization<?>>();
	/**
	 * 初始化一个新的SerializationRegistry.
	 * <p>
	 * The registry also does not have any serialization registered automatically.
	 */
	@InterfaceAudience.Private	
	public SerializationRegistry(){
		this(null);
	}
	/**
	 * 实例化可序列化注册表填充组件列表 {@value SerializationRegistry#CONFIG_PARAM} from conf.  
	 * 注意，每个元素都是一个分号分隔的串行类/解串器/比较器列表。
	 * 每种组件取列表中第一个可用的类，组合为CompositeSerialization。
	 * The registry populates itself with the user supplied serialization.
	 * The registry does not populate itself with any built-in serializations.
	 * @param conf 配置
	 */
	public SerializationRegistry(Configuration conf) {
		addConfiguration(conf);
	}
	/**
	 * 增加匹配的设置串行注册表.
	 * @param conf
	 */
	@InterfaceAudience.Private
	public final void addConfiguration(Configuration conf) {
		if (conf != null) {
			// Each configured value is handled on its own, and a failure in one is logged without
			// stopping the rest.
			for (Value value : conf.getValues(CONFIG_PARAM) ) {
				String[] parts = 
						value.get().split(";");
				// A value without a semicolon names one class. A Serialization is registered as
				// is. A class that is both Serializer and Deserializer is instantiated twice, once
				// for each role, and wrapped with no comparator.
				if (parts.length == 1) {
					try {
						@SuppressWarnings("rawtypes")
						Class<?> componentClass = 
								Class.forName(value.get());

						if (Serialization.class.isAssignableFrom(componentClass)){
							@SuppressWarnings({ "rawtypes", "unchecked" })
							Serialization<?> serialization = 
									(Serialization<?>) componentClass.newInstance();
							register(serialization);
						} else if (Serializer.class.isAssignableFrom(componentClass) && 
								Deserializer.class.isAssignableFrom(componentClass)) {

							@SuppressWarnings({ "unchecked" })
							Serializer<Object> serializer = 
									(Serializer<Object>) componentClass.newInstance();
							@SuppressWarnings("unchecked")
							Deserializer<Object> deserializer = 
									(Deserializer<Object>) componentClass.newInstance();

							registerComponents(
									NullReference.INSTANCE, 
									serializer, 
									deserializer,
									null);
						} else {
							LOG.warn("{}: registration failure: not a valid component class", componentClass);
						}
					} catch (Exception e) {
						if (LOG.isWarnEnabled()) {
							LOG.warn(value + ": registration exception", e);
						}
					}
				} else {
					// For a list such as A;B;C, each part is loaded in order and may fill any of
					// the three roles it implements. The first class found for a role wins, and
					// the scan stops once all three roles are filled. A missing class is logged
					// and skipped, but any other failure, such as instantiation, drops the whole
					// value.
					try {
						Serializer<?> serializer = null;
						Deserializer<?> deserializer = null;
						SerializedComparator<?> comparator = null;

						for (String p : parts) {
							Class<?> componentClass;
							try {
								componentClass = Class.forName(p);
								if (Serializer.class.isAssignableFrom(componentClass)) {
									if (serializer == null) {
										serializer = (Serializer<?>) componentClass.newInstance();
									}
								}
								if (Deserializer.class.isAssignableFrom(componentClass)) {
									if (deserializer == null) {
										deserializer = (Deserializer<?>) componentClass.newInstance();
									}
								}
								if (SerializedComparator.class.isAssignableFrom(componentClass)) {
									if (comparator == null) {
										comparator = (SerializedComparator<?>) componentClass.newInstance();
									}
								}
								if (serializer != null 
										&& deserializer != null && comparator != null) {
									break;
								}
							} catch (ClassNotFoundException e) {
								LOG.info("Unrecognized component class: {}", p);
							}
						}

						// A list that filled at least one role is registered even when other roles
						// stay null, and the resulting composite then lacks those operations.
						if (serializer != null 
								|| deserializer != null || comparator != null) {
							registerComponents(
									NullReference.INSTANCE,
									serializer, 
									deserializer, 
									comparator);
						} else {
							LOG.warn("Invalid component list: {}", value);
						}
					} catch (Exception e) {
						if (LOG.isWarnEnabled()) {
							LOG.warn(value + ": registration exception", e);
						}
					}
				}
			}
		}
	}

	public <T>
	void 
	register(
			Serializer<T> serializer, 
			Deserializer<T> deserializer, 
			SerializedComparator<T> comparator){
		// The object class comes from the first present component, in the order serializer,
		// deserializer, comparator; when none reports a class, the constructor without a class is
		// used.
		Class<?> objectClass = 
				serializer != null ? 
						serializer.getSerializableClass() : 
							deserializer != null ? 
									deserializer.getDeserializableClass() : 
										comparator != null ? 
												comparator.getComparisonClass() : 
													null;

		if (objectClass == null) {
			register(new CompositeSerialization<T>(
					serializer, deserializer, comparator));
		} else {
			register(new CompositeSerialization<T>(
					objectClass, 
					serializer, 
					deserializer, 
					comparator));
		}
	}
	/**
	 * Adds a single serialization to the registry.
	 * @param serialization the serialization to add
	 * @throws IllegalArgumentException if serialization is null
	 */
	public synchronized <T> void register(Serialization<T> serialization) {
		if (serialization == null) {
			throw new IllegalArgumentException();
		}
		// Appending and then reading the position happen under the same lock, so concurrent
		// registrations cannot interleave between them. indexOf reports the first equal element,
		// so a new distinct entry gets the last position; for example, the third registration gets
		// index 2.
		serializations.add(serialization);
		Class<?> objectClass = serialization.getSerializableClass();
		if (objectClass != null) {
			serializationsByClass.put(objectClass, serialization);
		}
		serialization.cacheIndex = 
				serializations.indexOf(serialization);
		LOG.trace("id: {} serialization: {}", 
				serialization.getCacheIndex(), serialization);
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private <T> void registerComponents(
			NullReference marker, 
			Serializer<T> serializer, 
			Deserializer<?> deserializer, 
			SerializedComparator<?> comparator) {
			// The marker argument is not read; the casts only align the component generics before
			// delegating to the three-component register.
			register(serializer, 
					(Deserializer<T>) deserializer, 
					(SerializedComparator<T>) comparator);
	}
	/**
	 * 对与注册对象的类才返回
	 * @param objectClass
	 * @return
	 */
	@InterfaceAudience.Private
	@SuppressWarnings("rawtypes")
	public boolean isRegistered(Class<?> objectClass) {
		// A class missing from the map can still count as registered when some prototype accepts
		// it. That lookup memoizes a copy, so the next call answers from the map.
		if (serializationsByClass.containsKey(objectClass)) {
			return true;
		}

		Serialization serialization = getSerialization(objectClass);
		return serialization != null;
	}

	@Override
	@InterfaceAudience.Private
	public Iterator<Serialization<?>> iterator() {
		return serializations.iterator();
	}

	@SuppressWarnings("unchecked")
	@InterfaceAudience.Private
	public <T> Serialization<T> getSerialization(Class<T> objectClass) {
		// An exact map hit returns the stored entry itself, which for a class given at
		// registration is the prototype.
		Serialization<T> serialization = 
				(Serialization<T>) serializationsByClass.get(objectClass);
		if (serialization == null) {
			Iterator<Serialization<?>> it = 
					serializations.iterator();
			// Prototypes are tried in registration order, so an earlier, broader serialization
			// wins over a later, more specific one for classes found by scanning.
			while (serialization == null && it.hasNext()) {
				Serialization<?> s = 
						it.next();
				if (s.isSerializable(objectClass)) {
					Serialization<T> clone = 
							(Serialization<T>)s.copy();
					serialization = 
							clone;
					LOG.trace("{}: using: {} (id: {})", 
							objectClass, serialization, 
							serialization.getCacheIndex());
					// If another thread memoized this class first, putIfAbsent keeps that entry
					// while this call still returns its own copy.
					serializationsByClass.putIfAbsent(objectClass, clone);
				}
			}
		}
		return serialization;
	}

	@InterfaceAudience.Private
	public <T> Serialization<T> newSerialization(Class<T> objectClass) {
		Serialization<T> serialization = 
				getSerialization(objectClass);
		// The found entry is copied again before it is returned; a missing match and a null copy
		// both end in RuntimeException.
		serialization = 
				serialization == null ? 
						null : serialization.copy();
		if (serialization == null) {
			throw new RuntimeException(
					"Unable to clone serialization prototype for class " + objectClass);
		}
		return serialization;
	}

	Serialization<?> cloneSerializationById(int index) {
		// CopyOnWriteArrayList.get throws IndexOutOfBoundsException for an index outside the list,
		// before the null check is reached.
		Serialization<?> serialization = serializations.get(index);
		serialization = 
				serialization == null ? 
						null : serialization.copy();
		if (serialization == null) {
			throw new RuntimeException(
					"Unable to clone serialization prototype for index " + index);
		}
		return serialization;
	}

	/**
	 * Serialization built from up to three separately supplied components. serialize and
	 * deserialize throw UnsupportedOperationException when their component is null, and compare
	 * falls back to the inherited comparison when there is no comparator.
	 */
	public static class CompositeSerialization<T> extends Serialization<T> {
		final Serializer<T> serializer;
		final Deserializer<T> deserializer;
		final SerializedComparator<T> comparator;

		public CompositeSerialization(
				Class<?> objectClass, 
				Serializer<T> serializer, 
				Deserializer<T> deserializer, 
				SerializedComparator<T> comparator) {
			super(objectClass);
			this.serializer = serializer;
			this.deserializer = deserializer;
			this.comparator = comparator;
		}

		/**
		 * Used when no component reports a class; it relies on the superclass constructor that
		 * takes no class.
		 */
		public CompositeSerialization(
				Serializer<T> serializer, 
				Deserializer<T> deserializer, 
				SerializedComparator<T> comparator) {
			this.serializer = serializer;
			this.deserializer = deserializer;
			this.comparator = comparator;
		}

		/**
		 * isSerializable reports false without a serializer. The other checks delegate without a
		 * null test, so a composite that lacks the component throws NullPointerException there.
		 */
		@Override
		public boolean isSerializable(Class<?> objectClass) {
			return serializer != null && serializer.isSerializable(objectClass);
		}

		@Override
		public boolean isDeserializable(Class<?> objectClass) {
			return deserializer.isDeserializable(objectClass);
		}

		@Override
		public boolean isComparable(Class<?> objectClass) {
			return comparator.isComparable(objectClass);
		}

		@Override
		public final void serialize(T object, SerializedOutput output) 
				throws IOException {
			if (serializer == null) {
				throw new UnsupportedOperationException();
			}
			serializer.serialize(object, output);
		}

		@Override
		public final T deserialize(SerializedInput input) throws IOException {
			if (deserializer == null) {
				throw new UnsupportedOperationException();
			}
			return deserializer.deserialize(input);
		}

		@Override
		public final int compare(byte[] array1, int offset1, int len1, 
				byte[] array2, int offset2, int len2) {
			return comparator == null ? 
					super.compare(array1, offset1, len1, array2, offset2, len2) : 
						comparator.compare(array1, offset1, len1, array2, offset2, len2);
		}

		@Override
		public CompositeSerialization<T> clone(){
			// Clones every present component and keeps the class when one is set, choosing the
			// matching constructor; null components stay null.
			Class<?> objectClass =  getSerializableClass();
			return objectClass != null ? 
					new CompositeSerialization<T>(
							objectClass,
							serializer != null ? serializer.clone() : null, 
									deserializer != null ? deserializer.clone() : null,
											comparator != null ? comparator.clone() : null) : 
												new CompositeSerialization<T>(
														serializer != null ? serializer.clone() : null, 
																deserializer != null ? deserializer.clone() : null, 
																		comparator != null ? comparator.clone() : null);
		}

		@Override
		public String toString(){
			// Renders as [serializer deserializer comparator], with null printed for an absent
			// component.
			StringBuilder sb = 
					new StringBuilder();
			sb.append('[');
			sb.append(serializer);
			sb.append(' ');
			sb.append(deserializer);			
			sb.append(' ');
			sb.append(comparator);
			sb.append(']');
			return sb.toString();
		}
	}
}
