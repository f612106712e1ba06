package cn.com.nordeno.yita.store.kv;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flow data container that wraps the default TreeMap key-value tree mapping data container.
 * <p>
 * The keys should be comparable.</p>
 * @param <K> key type
 * @param <V> value type
 * @see java.util.TreeMap
 * @see KeyValueContainer
 */
@InterfaceAudience.Public
public final class TreeContainer<K, V> extends KeyValueContainer<K,V> {
  /** Logger handle. */
  final static Logger LOG = LoggerFactory.getLogger(TreeContainer.class);
  /**
   * Constructor for explicit entry class types.
   * @param keyClass key class
   * @param valueClass value class
   */
  public TreeContainer(Class<K> keyClass, Class<V> valueClass){
    // Keys must be mutually comparable; otherwise the backing TreeMap throws ClassCastException
    // when a key is put.
    super(keyClass, valueClass);
  }
  /**
   * Constructor for explicit container type and entry class types.
   * @param type container type
   * @param keyClass key class
   * @param valueClass value class
   */
  public TreeContainer(Container.Type type, Class<K> keyClass, Class<V> valueClass){
    // Unlike HashContainer, this takes exact Class<K> and Class<V> rather than subtypes.
    super(type, keyClass, valueClass);
  }
  /**
   * {@inheritDoc}
   * <p>
   * Factory for JDK TreeMap instances.</p>
   */
  @Override
  protected KeyValueContainerPartition<K,V> newPartition(int partitionId){
    // Each partition gets its own TreeMap, so entries are never shared between partitions.
    return new TreeContainerPartition(this, partitionId);
  }
}
