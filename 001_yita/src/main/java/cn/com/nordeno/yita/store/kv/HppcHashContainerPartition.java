package cn.com.nordeno.yita.store.kv;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.map.HppcHashMap;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key-value paired container partition wrapper for an HPPC hash map.
 * @param <K> key type
 * @param <V> value type
 * @see KeyValueStore
 * @see KeyValueContainer
 * @see KeyValueContainerPartition
 */
@InterfaceAudience.Public
public class HppcHashContainerPartition<K,V> extends KeyValueContainerPartition<K,V> {
  /** Logger handle. */
  final static Logger LOG = LoggerFactory.getLogger(HppcHashContainerPartition.class);
  /** HPPC key-value hash map. */
  final HppcHashMap<K,V> map;
  /**
   * Constructor for wrapping a particular key-value hash map.
   * @param partitionId partition id
   * @param map key-value hash map
   */
  public HppcHashContainerPartition(int partitionId, HppcHashMap<K,V> map){
    super(partitionId);
    this.map = map;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean contains(K key){
    return map.containsKey(key);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void put(K key, V value){
    map.put(key, value);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public V get(K key){
    // Checks containsKey first so that an absent key yields null. The cost is two lookups for a
    // key that is present.
    return map.containsKey(key) ? map.get(key) : null;
  }
  /**
   * Delegates {@code addTo} to the underlying HPPC hash map.
   * @param key key
   * @param additionValue addition value
   */
  public void addTo(K key, V additionValue){
    map.addTo(key, additionValue);
  }
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public KeyValueIterator<K,V> iterator(){
    return new KeyValueIterator<K,V>(){
      // The slot occupancy array is read once, when the iterator is created, and index walks its
      // positions. The map should not be modified while iterating.
      final boolean[] allocated = map.allocated();
      // Starts at -1 so that the first advance lands on slot 0.
      int index = -1;
      @Override
      public final boolean advance(){
        // Skip over unallocated slots of the hash map.
        do
          index++;
        while(index < allocated.length && !allocated[index]);
        // When no occupied slot remains, index is at or beyond allocated.length, so later getKey
        // and getValue calls throw NoSuchElementException.
        return index < allocated.length;
      }
      @Override
      public final K getKey(){
        // Guards only the past-the-end case. A call before the first advance is undefined under
        // the KeyValueIterator contract.
        if(index >= allocated.length) throw new NoSuchElementException();
        return map.getKey(index);
      }
      @Override
      public final V getValue(){
        if(index >= allocated.length) throw new NoSuchElementException();
        return map.getValue(index);
      }
    };
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public final void clear(){
    map.clear();
  }
}
