/*
 * One partition's share of a MultiContainer's values. It holds the four operations the container
 * and the store adapters call, with storage left to subclasses such as FlatMultiContainer's.
 */
package cn.com.nordeno.yita.store.multiple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.ContainerPartition;

import java.util.Iterator;

@InterfaceAudience.Public
public abstract class MultiContainerPartition<T> extends ContainerPartition implements Iterable<T> {

  protected MultiContainerPartition(int partitionId) {
    super(partitionId);
  }

  public abstract boolean contains(T value);

  public abstract void add(T value);

  @Override
  public abstract Iterator<T> iterator();

  public abstract void clear();
}
