/*
 * Stores one partition's key-value pairs in a raw TreeMap ordered by the keys' natural ordering,
 * so all keys must be mutually comparable; each operation delegates to the map, and the iterator
 * walks its entries in ascending key order.
 */
package cn.com.nordeno.yita.store.kv;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Key-value container partition of a TreeContainer, backed by a TreeMap.
 */
@SuppressWarnings("rawtypes")
class TreeContainerPartition extends KeyValueContainerPartition {
  private final TreeMap map;
  final TreeContainer container;
  TreeContainerPartition(TreeContainer container, int i){
    super(i);
    // No comparator is given, so putting a key that is not Comparable, or not comparable with the
    // stored keys, throws ClassCastException.
    map = new TreeMap();
    this.container = container;
  }
  @Override
  public boolean contains(Object key){
    return map.containsKey(key);
  }
  @Override
  public void put(Object key, Object value){
    map.put(key, value);
  }
  @Override
  public Object get(Object key){
    return map.get(key);
  }
  @Override
  public KeyValueIterator iterator(){
    return new KeyValueIterator(){
      final Iterator iterator = map.entrySet().iterator();
      Map.Entry entry = null;
      @Override
      public final boolean advance(){
        // The entry is null both before the first advance and after the last one, so getKey and
        // getValue throw NoSuchElementException in either state.
        entry = iterator.hasNext() ? (Map.Entry)iterator.next() : null;
        return entry != null;
      }
      @Override
      public final Object getKey(){
        if(entry == null) throw new NoSuchElementException();
        return entry.getKey();
      }
      @Override
      public final Object getValue(){
        if(entry == null) throw new NoSuchElementException();
        return entry.getValue();
      }
    };
  }
  @Override
  public void clear(){
    map.clear();
  }
}
