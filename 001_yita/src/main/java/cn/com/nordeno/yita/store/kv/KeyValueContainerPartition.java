package cn.com.nordeno.yita.store.kv;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.ContainerPartition;

/**
 * Flow data container partition for key-value space.
 * @param <K> key type
 * @param <V> value type
 * @see KeyValueContainer
 */
@InterfaceAudience.Public
public abstract class KeyValueContainerPartition<K,V> extends ContainerPartition {
  /**
   * Constructor for setting container partition id.
   * @param partitionId partition id
   */
  protected KeyValueContainerPartition(int partitionId){
    // In this package, get returns null for an absent key, so a stored null value and a missing
    // key look the same; use contains to tell them apart.
    super(partitionId);
  }
  /**
   * Returns true if underlying container contains the key.
   * @param key key
   * @return contains result
   */
  public abstract boolean contains(K key);
  /**
   * Puts a new (&lt;K,V&gt;) pair into the underlying container.
   * @param key key
   * @param value value
   */
  public abstract void put(K key, V value);
  /**
   * Gets the value by its key from the underlying container.
   * @param key key
   * @return value
   */
  public abstract V get(K key);
  /**
   * Returns an active iterator on the underlying container.
   * @return key-value iterator
   */
  public abstract KeyValueIterator<K,V> iterator();
  /**
   * Clears the underlying container.
   */
  public abstract void clear();
}
