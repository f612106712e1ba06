package cn.com.nordeno.yita.store.kv;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Key-value pair iterator interface.
 * @param <K> key type
 * @param <V> value type
 * @see KeyValueContainer
 * @see KeyValueContainerPartition
 * @see cn.com.nordeno.yita.KeyValueProducer
 */
@InterfaceAudience.Public
public interface KeyValueIterator<K,V> {
  /**
   * Moves to the next key-value pair and returns true if there is one.
   * @return pending result
   */
  public boolean advance();
  /**
   * Gets the key of the current key-value pair. Behavior of this function call should be undefined
   * if no prior successful call of advance() was made.
   * @return key
   */
  public K getKey();
  /**
   * Gets the value of the current key-value pair. Behavior of this function call should be
   * undefined if no prior successful call of advance() was made.
   * @return value
   */
  public V getValue();
}
