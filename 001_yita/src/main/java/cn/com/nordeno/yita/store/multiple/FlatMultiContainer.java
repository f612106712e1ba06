/*
 * Multi-value container whose partitions each keep their values in one GrowableObjectArray built
 * for the value class. Each partition operation goes straight to that array, so membership, order
 * and treatment of repeated values follow the array's own behaviour.
 */
package cn.com.nordeno.yita.store.multiple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableObjectArray;

import java.util.Iterator;

@InterfaceAudience.Public
public final class FlatMultiContainer<T> extends MultiContainer<T> {

  public FlatMultiContainer(Type type, Class<T> valueClass) {
    super(type, valueClass);
  }

  public FlatMultiContainer(Class<T> valueClass) {
    super(Type.getDefault(), valueClass);
  }

  @Override
  protected MultiContainerPartition<T> newPartition(final int partitionId) {
    return new MultiContainerPartition<T>(partitionId) {
      private final GrowableObjectArray<T> values = new GrowableObjectArray<T>(getValueClass());

      @Override
      public boolean contains(T value) {
        return values.contains(value);
      }

      @Override
      public void add(T value) {
        // No contains check is made before adding.
        values.add(value);
      }

      @Override
      public Iterator<T> iterator() {
        return values.iterator();
      }

      @Override
      public void clear() {
        values.clear();
      }
    };
  }
}
