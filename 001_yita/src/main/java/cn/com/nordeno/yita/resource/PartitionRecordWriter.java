/*
 * Per-partition writer that takes key-value pairs through consume and passes data on to the
 * PartitionWriter given to write and flush; begin takes no fragment.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Public
public interface PartitionRecordWriter<T, K, V> {
    @InterfaceAudience.Private
    void begin() throws IOException;

    @InterfaceAudience.Private
    int consume(K key, V value) throws IOException;

    @InterfaceAudience.Private
    int write(PartitionWriter<T, K, V> writer) throws IOException;

    @InterfaceAudience.Private
    int flush(PartitionWriter<T, K, V> writer) throws IOException;
}
