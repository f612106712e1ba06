/*
 * Store for an unkeyed collection of values on top of a MultiContainer. Values arrive through the
 * slot returned by add, which appends each pushed value to the current partition. They leave
 * through the port from out, which walks a partition and pushes each value again. contains,
 * iterator and clear go straight to the container.
 */
package cn.com.nordeno.yita.store.multiple;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Store;

import java.io.IOException;
import java.util.Iterator;

@InterfaceAudience.Public
public class MultiStore<T> extends Store<MultiContainerPartition<T>> implements Iterable<T> {

  private final ProducerPushPort<NullReference, T> outPort = add(new MultiContainer.SymmetricProducerPushPort<NullReference, T>() {
    @Override
    public void produce(T value, DedicatedFlow<NullReference, T> flow) throws IOException {
      // Keys carry nothing in this store, so each value goes out with a null key.
      flow.push(null, value);
    }
  });

  private final PushSlot<NullReference, T> itemSlot = add(new MultiContainer.SymmetricPushSlot<NullReference, T>() {
    @Override
    public void accept(NullReference key, T value, MultiContainerPartition<T> p) throws IOException {
      // The key is ignored; only the value is kept.
      p.add(value);
    }
  });

  public MultiStore(MultiContainer<T> container) {
    super(container);
  }

  public MultiStore(Class<T> valueClass) {
    // With only a value class, the store uses a FlatMultiContainer of the default type.
    super(new FlatMultiContainer<T>(valueClass));
  }

  public final ProducerPushPort<NullReference, T> out() {
    return outPort;
  }

  public final PushSlot<NullReference, T> add() {
    return itemSlot;
  }

  @Override
  public MultiContainer<T> getContainer() {
    return (MultiContainer<T>) super.getContainer();
  }

  public boolean contains(T value) {
    return getContainer().contains(value);
  }

  @Override
  public Iterator<T> iterator() {
    return getContainer().iterator();
  }

  public void clear() {
    getContainer().clear();
  }
}
