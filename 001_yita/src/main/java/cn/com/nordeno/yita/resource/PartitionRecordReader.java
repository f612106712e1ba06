/*
 * Per-partition reader that pulls records through the PartitionReader passed to read and getValue,
 * and pushes key-value pairs into a DedicatedFlow through produce and flush; retrieve returns a
 * value by key and instance number.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Public
public interface PartitionRecordReader<T, K, V> {
    @InterfaceAudience.Private
    boolean begin(FragmentInfo fragment) throws IOException;

    @InterfaceAudience.Private
    int read(PartitionReader<T, K, V> reader) throws IOException;

    @InterfaceAudience.Private
    void produce(DedicatedFlow<K, V> connector) throws IOException;

    @InterfaceAudience.Private
    void flush(DedicatedFlow<K, V> connector) throws IOException;

    @InterfaceAudience.Private
    int getValue(PartitionReader<T, K, V> reader, K k, int instances) throws IOException;

    @InterfaceAudience.Private
    V retrieve(K key, int instance) throws IOException;
}
