/*
 * Base for containers that hold a plain collection of values rather than key-value pairs, plus the
 * port and slot adapters that connect such containers to flows. contains, iterator and clear act
 * on the master partition. Each nested adapter registers against MultiStore and, when it runs,
 * unwraps its partition as a Store.StorePartition to reach the MultiContainerPartition. It then
 * hands that partition to the abstract produce, retrieve or accept a subclass writes. The
 * Symmetric variants make the stored element type the same as the pushed value type.
 */
package cn.com.nordeno.yita.store.multiple;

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

@InterfaceAudience.Public
public abstract class MultiContainer<T> extends Container<MultiContainerPartition<T>> implements Iterable<T> {

  private final Class<T> valueClass;

  protected MultiContainer(Type type, Class<T> valueClass) {
    super(type);

    // Fails at construction rather than later, since partitions such as FlatMultiContainer's build
    // typed storage from this class.
    if (valueClass == null) {
      throw new NullPointerException();
    }

    this.valueClass = valueClass;
  }

  public final Class<T> getValueClass() {
    return valueClass;
  }

  @Override
  protected abstract MultiContainerPartition<T> newPartition(int partitionId);

  public boolean contains(T value) {
    //noinspection TooBroadScope
    MultiContainerPartition<T> p = getMasterPartition();
    return p.contains(value);
  }

  @Override
  public Iterator<T> iterator() {
    return getMasterPartition().iterator();
  }

  public void clear() {
    getMasterPartition().clear();
  }

  @InterfaceAudience.Private
  @Override
  protected MultiContainerPartition<T> getMasterPartition() {
    // Narrows the base class's result so contains, iterator and clear can call the multi-value
    // methods without casts.
    return (MultiContainerPartition<T>) super.getMasterPartition();
  }

  /**
   * Turns stored elements of type C into key-value pushes on a flow: a subclass writes produce for
   * one element, and newProducer drives it across one partition.
   */
  @InterfaceAudience.Public
  public static abstract class ProducerPushPort<C, K, V> extends
          cn.com.nordeno.yita.ProducerPushPort<K, V> {

    @InterfaceAudience.Private
    public ProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit) {
      // MultiStore.class ties the port to that store type; the constructors without a tag pass
      // null instead.
      super(MultiStore.class, tag, produceTimeoutMs, produceByteLimit);
    }

    public ProducerPushPort(String tag) {
      super(MultiStore.class, tag);
    }

    @InterfaceAudience.Private
    public ProducerPushPort(long produceTimeoutMs, long produceByteLimit) {
      super(MultiStore.class, null, produceTimeoutMs, produceByteLimit);
    }

    public ProducerPushPort() {
      super(MultiStore.class, null);
    }

    public abstract void produce(C value, DedicatedFlow<K, V> flow) throws IOException;

    @InterfaceAudience.Private
    @Override
    public final KeyValueProducer<K, V> newProducer(final Partition partition) {
      return new KeyValueProducer<K, V>() {
        // prepare must run before produce, which dereferences this iterator.
        private Iterator<C> producerIterator = null;

        @Override
        public boolean prepare(ITask task) {
          // The assert is checked only when assertions are enabled; otherwise a wrong partition
          // type fails at the cast to MultiContainerPartition with ClassCastException.
          assert partition instanceof Store.StorePartition;
          Store.StorePartition storePartition = (Store.StorePartition) partition;
          MultiContainerPartition<C> p = (MultiContainerPartition<C>) storePartition.getContainerPartition();
          producerIterator = p.iterator();
          // Always reports ready; an empty partition simply answers DONE on the first produce.
          return true;
        }

        @Override
        public State produce(DedicatedFlow<K, V> flow) throws IOException {
          // Handles one element per call and returns CONTINUE, so the caller keeps calling until
          // the iterator runs out. With three elements that is three CONTINUE answers, then DONE.
          if (producerIterator.hasNext()) {
            C v = producerIterator.next();
            MultiContainer.ProducerPushPort.this.produce(v, flow);
            return State.CONTINUE;
          }

          return State.DONE;
        }
      };
    }
  }

  @InterfaceAudience.Public
  public static abstract class SymmetricProducerPushPort<K, T> extends
          ProducerPushPort<T, K, T> {

    @InterfaceAudience.Private
    public SymmetricProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit) {
      super(tag, produceTimeoutMs, produceByteLimit);
    }

    public SymmetricProducerPushPort(String tag) {
      super(tag);
    }

    @InterfaceAudience.Private
    public SymmetricProducerPushPort(long produceTimeoutMs, long produceByteLimit) {
      super(null, produceTimeoutMs, produceByteLimit);
    }

    public SymmetricProducerPushPort() {
      super(null);
    }
  }

  /**
   * Answers lookups by key against the partition the current flow runs in; subclasses write the
   * partition-level retrieve.
   */
  @InterfaceAudience.Public
  public static abstract class PullSlot<C, K, V> extends cn.com.nordeno.yita.PullSlot<K, V> {

    public PullSlot(String tag) {
      super(MultiStore.class, tag);
    }

    public PullSlot() {
      super(MultiStore.class, null);
    }

    public abstract V retrieve(K key, MultiContainerPartition<C> p) throws IOException;

    @InterfaceAudience.Private
    @Override
    public final V retrieve(K key, Flow flow) throws IOException {
      // The partition is taken from the flow on each call rather than fixed at creation, so one
      // slot instance serves every partition.
      Partition partition = flow.getPartition();

      assert partition instanceof Store.StorePartition;
      Store.StorePartition storePartition = (Store.StorePartition) partition;
      MultiContainerPartition<C> p = (MultiContainerPartition<C>) storePartition.getContainerPartition();

      return retrieve(key, p);
    }
  }

  @InterfaceAudience.Public
  public static abstract class SymmetricPullSlot<K, T> extends PullSlot<T, K, T> {

    public SymmetricPullSlot(String tag) {
      super(tag);
    }

    public SymmetricPullSlot() {
      super(null);
    }
  }

  /**
   * Write-side counterpart of PullSlot: each pushed key and value is passed, with the flow's
   * current partition, to the subclass's accept.
   */
  @InterfaceAudience.Public
  public static abstract class PushSlot<C, K, V> extends cn.com.nordeno.yita.PushSlot<K, V> {

    public PushSlot(String tag) {
      super(MultiStore.class, tag);
    }

    public PushSlot() {
      super(MultiStore.class, null);
    }

    public abstract void accept(K key, V value, MultiContainerPartition<C> p) throws IOException;

    @InterfaceAudience.Private
    @Override
    public final void accept(K key, V value, Flow flow) throws IOException {
      Partition partition = flow.getPartition();

      assert partition instanceof Store.StorePartition;
      Store.StorePartition storePartition = (Store.StorePartition) partition;
      MultiContainerPartition<C> p = (MultiContainerPartition<C>) storePartition.getContainerPartition();

      accept(key, value, p);
    }
  }

  @InterfaceAudience.Public
  public static abstract class SymmetricPushSlot<K, T> extends PushSlot<T, K, T> {

    public SymmetricPushSlot(String tag) {
      super(tag);
    }

    public SymmetricPushSlot() {
      super(null);
    }
  }
}
