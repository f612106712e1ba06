package cn.com.nordeno.yita.store.kv;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.map.HppcHashMaps;

/**
 * Flow data container that wraps HPPC key-value hash maps.
 * @param <K> key type
 * @param <V> value type
 */
@InterfaceAudience.Public
public final class HashContainer<K,V> extends KeyValueContainer<K,V> {
  /**
   * Constructor for concrete instance with a specific container
   * {@code type}, and the key-value {@code classes}.
   * @param type container type
   * @param keyClass key type class
   * @param valueClass value type class
   */
  public HashContainer(Container.Type type, Class<? extends K> keyClass, Class<? extends V> valueClass){
    super(type,keyClass,valueClass);
  }
  /**
   * Constructor for concrete instance with the key-value {@code classes}. The container type is the
   * default container type.
   * @param keyClass key type class
   * @param valueClass value type class
   */
  public HashContainer(Class<? extends K> keyClass, Class<? extends V> valueClass){
    // Uses Container.Type.getDefault() and then runs the typed constructor, so the superclass null
    // check on both classes applies here too.
    this(Container.Type.getDefault(), keyClass, valueClass);
  }
  /**
   * {@inheritDoc}
   * <p>
   * Factory for wrapper instances of HppcHashMap.</p>
   */
  @InterfaceAudience.Private
  @Override
  public KeyValueContainerPartition newPartition(int partitionId){
    // Builds a map from getKeyClass() and getValueClass() on every call. Those classes are fixed
    // at construction, so all partitions of one container share the same map types.
    return new HppcHashContainerPartition<>(partitionId, HppcHashMaps
        .newMap(getKeyClass(), getValueClass()));
  }
}
