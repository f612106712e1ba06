package cn.com.nordeno.yita.store.kv;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PullSlot;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.Store;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key-value store with an out port, a put slot and a get slot over a key-value container.
 * @param <K> key type
 * @param <V> value type
 * @see KeyValueContainer
 * @see KeyValueContainerPartition
 */
@InterfaceAudience.Public
public class KeyValueStore<K,V> extends Store<KeyValueContainerPartition<K,V>>
    implements Iterable<Map.Entry<K,V>> {
  /** Logger handle. */
  protected final static Logger LOG = LoggerFactory.getLogger(KeyValueStore.class);
  /**
   * Handle for the out port. Provides back end logic to the out port in the store.
   */
  private final ProducerPushPort<K,V> producerPort = add(new KeyValueContainer
      .SymmetricProducerPushPort<K,V>(){
    // Pushes each stored entry unchanged and always returns CONTINUE. The producer stops only when
    // the partition iterator reports DONE.
    @Override
    public KeyValueProducer.State produce(K key, V value, DedicatedFlow<K,V> flow)
        throws IOException{
      flow.push(key, value);
      return KeyValueProducer.State.CONTINUE;
    }
  });
  /**
   * Handle for the put slot. Provides hook to put slots in the store.
   */
  private final PushSlot<K,V> pushSlot = add(new KeyValueContainer.SymmetricPushSlot<K,V>(){
    // Writes into the partition of the flow that pushed the pair. A later put with the same key
    // replaces the earlier value.
    @Override
    public void accept(K key, V value, Flow flow, KeyValueContainerPartition<K,V> container)
        throws IOException{
      container.put(key, value);
    }
  });
  /**
   * Handle for the get slot. Provides hook to get slots in the store.
   */
  private final PullSlot<K,V> pullSlot = add(new KeyValueContainer.SymmetricPullSlot<K,V>(){
    // Reads from the flow's partition and returns null for an absent key.
    @Override
    public V retrieve(K key, KeyValueContainerPartition<K,V> container) throws IOException{
      return container.get(key);
    }
  });
  /**
   * Constructor for container type and entry class types.
   * @param type container type
   * @param keyClass key class
   * @param valueClass value class
   */
  public KeyValueStore(Container.Type type, Class<? extends K> keyClass,
      Class<? extends V> valueClass){
    // Both class-based constructors always build a HashContainer. A TreeContainer or other
    // container has to be passed to the container constructor.
    super(new HashContainer<>(type, keyClass, valueClass));
  }
  /**
   * Constructor for entry class types.
   * @param keyClass key class
   * @param valueClass value class
   */
  public KeyValueStore(Class<? extends K> keyClass, Class<? extends V> valueClass){
    super(new HashContainer<>(keyClass, valueClass));
  }
  /**
   * Constructor for key-value flow data container.
   * @param container the key-value flow data container
   */
  public KeyValueStore(KeyValueContainer<K,V> container){
    super(container);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultName(){
    // Name used when none is given to the store.
    return "KeyValueStore";
  }
  /**
   * Returns the put slot of this store.
   * @return push slot
   */
  public PushSlot<K,V> put(){
    return pushSlot;
  }
  /**
   * Returns the out port of this store.
   * @return push port
   */
  public PushPort<K,V> out(){
    return producerPort;
  }
  /**
   * Returns the get slot of this store.
   * @return pull slot
   */
  public PullSlot<K,V> get(){
    return pullSlot;
  }
  /**
   * Directly gets the value by its key from the underlying container.
   * @param key key
   * @return value
   */
  public final V get(K key){
    // Reads through the container, which consults only its master partition, not the partition of
    // any flow.
    return getContainer().get(key);
  }
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public KeyValueContainer<K,V> getContainer(){
    return (KeyValueContainer<K,V>)super.getContainer();
  }
  /**
   * Returns true if underlying container contains the key.
   * @param key key
   * @return contains result
   */
  public final boolean contains(K key){
    return getContainer().contains(key);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public final Iterator<Map.Entry<K,V>> iterator(){
    // Entries come from the master partition only and cannot be removed or modified through the
    // iterator.
    return getContainer().iterator();
  }
  /**
   * Clears underlying key-value container.
   */
  public final void clear(){
    getContainer().clear();
  }
}
