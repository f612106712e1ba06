/*
 * Data source that builds a PartitionReader for each partition and assigns fragments to
 * partitions, and checks whether it is compatible with record readers and framers.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 用户需要自行创建一个ReaderProvider的实现,该ResourceProvider需要自行管理一个资源池,向Flowlet提供可读的资源。
 * Interface that describe a data source.
 */

@InterfaceAudience.Public
public interface ReaderProvider<T, K, V> extends Provider {
    @InterfaceAudience.Private
    PartitionReader<T, K, V> newPartitionReader(Partition partition);

    /**
     * Returns fragments keyed by partition id, the same shape
     * DefaultFragmentAllocator.getFragments builds round robin, where partitions left without
     * fragments get no key.
     */
    @InterfaceAudience.Private
    Map<Integer, List<? extends FragmentInfo>> allocateFragments(Collection<? extends FragmentInfo> fragments, Flowlet flowlet);

    boolean isCompatibleRecordReader(RecordReader<T, K, V> recordReader);

    boolean isCompatibleFramer(Framer<? super ReaderProvider<T,K,V>> framer);
}
