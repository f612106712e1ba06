package cn.com.nordeno.yita.store.kv;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.Store;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Flow data container for key-value space.
 * @param <K> key type
 * @param <V> value type
 */
@InterfaceAudience.Public
public abstract class KeyValueContainer<K,V> extends Container<KeyValueContainerPartition<K,V>>
    implements Iterable<Map.Entry<K,V>> {
  /** Key class. */
  private final Class<? extends K> keyClass;
  /** Value class. */
  private final Class<? extends V> valueClass;
  /**
   * Constructor for explicit container type and the entry class types.
   * @param type container type
   * @param keyClass key class
   * @param valueClass value class
   */
  public KeyValueContainer(Container.Type type,
      Class<? extends K> keyClass, Class<? extends V> valueClass){
    super(type);
    // Both classes are required, because subclasses build their partitions from getKeyClass() and
    // getValueClass().
    if(keyClass == null || valueClass == null) throw new NullPointerException();
    this.keyClass = keyClass;
    this.valueClass = valueClass;
  }
  /**
   * Constructor for explicit entry class types.
   * @param keyClass key class
   * @param valueClass value class
   */
  public KeyValueContainer(Class<K> keyClass, Class<V> valueClass){
    // Falls back to Type.getDefault() and then runs the same null check.
    this(Type.getDefault(), keyClass, valueClass);
  }
  /**
   * Returns the key class that this flow data container is storing.
   * @return key class
   */
  public final Class<? extends K> getKeyClass(){
    return keyClass;
  }
  /**
   * Returns the value class that this flow data container is storing.
   * @return value class
   */
  public final Class<? extends V> getValueClass(){
    return valueClass;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected abstract KeyValueContainerPartition<K,V> newPartition(int partitionId);
  /**
   * Returns true if the master partition contains the key.
   * @param key key
   * @return result of master partition contains
   */
  public final boolean contains(K key) {
    // Only the master partition is consulted, so keys held in other partitions are not seen.
    return getMasterPartition().contains(key);
  }
  /**
   * Gets the value by its key from master partition container.
   * @param key key
   * @return value
   */
  public final V get(K key) {
    return getMasterPartition().get(key);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public final Iterator<Map.Entry<K,V>> iterator(){
    return new Iterator<Map.Entry<K,V>>(){
      // The partition iterator is created and advanced once when iterator() is called. hasNext()
      // then only reports the pending flag, and the first entry is located at that point rather
      // than at the first hasNext() call.
      private final KeyValueIterator<K,V> partitionIterator = getMasterPartition().iterator();
      private boolean pending = partitionIterator.advance();
      @Override
      public boolean hasNext(){
        return pending;
      }
      @Override
      public Map.Entry<K,V> next(){
        return nextEntry();
      }
      public Map.Entry<K,V> nextEntry(){
        if(!pending) throw new NoSuchElementException();
        // The key and value are copied into a pair before advancing, because the partition
        // iterator only exposes its current position. Advancing first would lose this entry.
        PairEntry entry = new PairEntry(partitionIterator.getKey(), partitionIterator.getValue());
        pending = partitionIterator.advance();
        return entry;
      }
      @Override
      public void remove(){
        // Removal is not supported because KeyValueIterator offers no way to delete the current
        // entry.
        throw new UnsupportedOperationException();
      }
      // Immutable snapshot of one entry; a later put on the same key does not change an entry that
      // was already returned.
      final class PairEntry implements Map.Entry<K,V> {
        private final K key;
        private final V value;
        private PairEntry(K key, V value){
          this.key = key;
          this.value = value;
        }
        @Override
        public K getKey(){
          return key;
        }
        @Override
        public V getValue(){
          return value;
        }
        /**
         * {@inheritDoc}
         * <p>
         * Modifying entry value of container is not supported; always throws
         * {@link UnsupportedOperationException}.</p>
         */
        @Override
        public V setValue(V value){
          throw new UnsupportedOperationException();
        }
      }
    };
  }
  /**
   * Clears container by clearing master container partition.
   */
  public final void clear(){
    // Only the master partition is cleared, matching contains, get and iterator, which also read
    // only the master.
    getMasterPartition().clear();
  }
  /**
   * {@inheritDoc}
   */
  @InterfaceAudience.Private
  @Override
  protected KeyValueContainerPartition<K,V> getMasterPartition(){
    // Narrows the superclass return type so that callers get the key-value partition API without
    // casting.
    return (KeyValueContainerPartition<K,V>)super.getMasterPartition();
  }
  /**
   * Producer push port that handles key-value pair transformation.
   * @param <CKT> container key type
   * @param <CVT> container value type
   * @param <TKT> transmit key type
   * @param <TVT> transmit value type
   * @see KeyValueProducer
   */
  @InterfaceAudience.Public
  public static abstract class ProducerPushPort<CKT,CVT,TKT,TVT>
      extends cn.com.nordeno.yita.ProducerPushPort<TKT,TVT> {
    /**
     * Constructor for explicitly setting tag, produce timeout and produce byte limit.
     * @param tag tag
     * @param produceTimeoutMs produce timeout in milliseconds
     * @param produceByteLimit produce byte limit
     * @hidden
     */
    @InterfaceAudience.Private
    public ProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit){
      // Every port and slot constructor here binds to KeyValueStore.class, so these ports and
      // slots attach only to key-value stores.
      super(KeyValueStore.class, tag, produceTimeoutMs, produceByteLimit);
    }
    /**
     * Constructor for explicitly setting tag.
     * @param tag tag
     */
    public ProducerPushPort(String tag){
      super(KeyValueStore.class, tag);
    }
    /**
     * Constructor for setting produce timeout and produce byte limit without a tag.
     * @param produceTimeoutMs produce timeout in milliseconds
     * @param produceByteLimit produce byte limit
     * @hidden
     */
    @InterfaceAudience.Private
    public ProducerPushPort(long produceTimeoutMs, long produceByteLimit){
      // A null tag means the port is untagged.
      super(KeyValueStore.class, null, produceTimeoutMs, produceByteLimit);
    }
    /**
     * Constructor for key-value store without a tag.
     */
    public ProducerPushPort(){
      super(KeyValueStore.class, null);
    }
    /**
     * Abstract produce method that handles key-value pair transformation.
     * @param key key
     * @param value value
     * @param flow dedicated flow for the transmit port
     * @return state
     * @throws IOException if transmit port throws an IOException
     */
    public abstract KeyValueProducer.State produce(CKT key, CVT value,
        DedicatedFlow<TKT,TVT> flow) throws IOException;
    /**
     * {@inheritDoc}
     */
    @InterfaceAudience.Private
    @Override
    public final KeyValueProducer<TKT,TVT> newProducer(final Partition partition){
      return new KeyValueProducer<TKT,TVT>() {
        private KeyValueIterator<CKT,CVT> entries = null;
        @SuppressWarnings("unchecked")
        @Override
        public boolean prepare(ITask task){
          // The assert runs only when assertions are enabled; otherwise a wrong partition type
          // fails at the cast below with a ClassCastException.
          assert partition instanceof Store.StorePartition;
          // The iterator belongs to this producer's partition and is created in prepare, so
          // produce must not be called before prepare.
          entries = ((KeyValueContainerPartition<CKT,CVT>)((Store.StorePartition)partition)
              .getContainerPartition()).iterator();
          return true;
        }
        @Override
        public KeyValueProducer.State produce(DedicatedFlow<TKT,TVT> flow) throws IOException{
          // Each call emits at most one entry. DONE is returned only once the iterator is
          // exhausted; otherwise the subclass's returned state decides what happens next.
          if(entries.advance()){
            final CKT key = entries.getKey();
            final CVT value = entries.getValue();
            // The qualifier is required because the unqualified name produce resolves to this
            // anonymous class's one-argument method, which hides the outer three-argument one.
            return ProducerPushPort.this.produce(key, value, flow);
          }else{
            return KeyValueProducer.State.DONE;
          }
        }
      };
    }
  }
  /**
   * Key-value container pull slot.
   * @param <TKT> transmit key type
   * @param <TVT> transmit value type
   * @param <CKT> container key type
   * @param <CVT> container value type
   * @see KeyValueContainer
   */
  @InterfaceAudience.Public
  public static abstract class PullSlot<TKT,TVT,CKT,CVT> extends cn.com.nordeno.yita.PullSlot<TKT,TVT> {
    /**
     * Constructor for explicitly setting tag.
     * @param tag tag
     */
    public PullSlot(String tag){
      super(KeyValueStore.class, tag);
    }
    /**
     * Constructor for key-value store without a tag.
     */
    public PullSlot(){
      super(KeyValueStore.class, null);
    }
    /**
     * Retrieves the value for the key from the container partition.
     * @param key key
     * @param container container
     * @return value
     * @throws IOException if pull slot throws an IOException
     */
    public abstract TVT retrieve(TKT key, KeyValueContainerPartition<CKT,CVT> container)
        throws IOException;
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @InterfaceAudience.Private
    @Override
    public final TVT retrieve(TKT key, Flow flow) throws IOException{
      // The container partition is taken from the flow's partition, so each call reads the
      // partition of the flow that issued it.
      Partition partition = flow.getPartition();
      assert partition instanceof Store.StorePartition;
      return retrieve(key, (KeyValueContainerPartition<CKT,CVT>)((Store.StorePartition)partition)
          .getContainerPartition());
    }
  }
  /**
   * Key-value container push slot.
   * @param <TKT> transmit key type
   * @param <TVT> transmit value type
   * @param <CKT> container key type
   * @param <CVT> container value type
   * @see KeyValueContainer
   */
  @InterfaceAudience.Public
  public static abstract class PushSlot<TKT,TVT,CKT,CVT> extends cn.com.nordeno.yita.PushSlot<TKT,TVT> {
    /**
     * Constructor for explicitly setting tag.
     * @param tag tag
     */
    public PushSlot(String tag){
      super(KeyValueStore.class, tag);
    }
    /**
     * Constructor for key-value store without a tag.
     */
    public PushSlot(){
      super(KeyValueStore.class, null);
    }
    /**
     * Accepts a key-value pair into the container partition.
     * @param key key
     * @param value value
     * @param flow flow
     * @param container container
     * @throws IOException if push slot throws an IOException
     */
    public abstract void accept(TKT key, TVT value, Flow flow,
        KeyValueContainerPartition<CKT,CVT> container) throws IOException;
    /**
     * {@inheritDoc}
     */
    @InterfaceAudience.Private
    @SuppressWarnings("unchecked")
    @Override
    public final void accept(TKT key, TVT value, Flow flow) throws IOException{
      Partition partition = flow.getPartition();
      assert partition instanceof Store.StorePartition;
      // Same partition lookup as the pull slot; the cast relies on the flow belonging to a store
      // partition.
      accept(key, value, flow, (KeyValueContainerPartition<CKT,CVT>)((Store.StorePartition)partition)
          .getContainerPartition());
    }
  }
  /**
   * Symmetric key-value container push port specialization of ProducerPushPort.
   * @param <K> key type
   * @param <V> value type
   * @see KeyValueContainer.ProducerPushPort
   */
  public static abstract class SymmetricProducerPushPort<K,V>
      extends KeyValueContainer.ProducerPushPort<K,V,K,V> {
    /**
     * Constructor for explicitly setting tag, produce timeout and produce byte limit.
     * @param tag tag
     * @param produceTimeoutMs produce timeout in milliseconds
     * @param produceByteLimit produce byte limit
     * @hidden
     */
    @InterfaceAudience.Private
    public SymmetricProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit){
      // Container and transmit types are the same, so produce receives entries exactly as they are
      // stored.
      super(tag, produceTimeoutMs, produceByteLimit);
    }
    /**
     * Constructor for explicitly setting tag.
     * @param tag tag
     */
    public SymmetricProducerPushPort(String tag){
      super(tag);
    }
    /**
     * Constructor for setting produce timeout and produce byte limit without a tag.
     * @param produceTimeoutMs produce timeout in milliseconds
     * @param produceByteLimit produce byte limit
     * @hidden
     */
    @InterfaceAudience.Private
    public SymmetricProducerPushPort(long produceTimeoutMs, long produceByteLimit){
      // A null tag means the port is untagged, as in the superclass constructor.
      super(null, produceTimeoutMs, produceByteLimit);
    }
    /**
     * Constructor for key-value store without a tag.
     */
    public SymmetricProducerPushPort(){
      super(null);
    }
  }
  /**
   * Symmetric specialization of key-value container pull slot.
   * @param <K> key type
   * @param <V> value type
   * @see KeyValueContainer.PullSlot
   */
  public static abstract class SymmetricPullSlot<K,V> extends PullSlot<K,V,K,V> {
    /**
     * Constructor for explicitly setting tag.
     * @param tag tag
     */
    public SymmetricPullSlot(String tag){
      super(tag);
    }
    /**
     * Default key-value constructor.
     */
    public SymmetricPullSlot(){
      super(null);
    }
  }
  /**
   * Symmetric specialization of key-value container push slot.
   * @param <K> key type
   * @param <V> value type
   * @see KeyValueContainer.PushSlot
   */
  public static abstract class SymmetricPushSlot<K,V> extends PushSlot<K,V,K,V> {
    /**
     * Constructor for explicitly setting tag.
     * @param tag tag
     */
    public SymmetricPushSlot(String tag){
      super(tag);
    }
    /**
     * Default key-value constructor.
     */
    public SymmetricPushSlot(){
      super(null);
    }
  }
}
