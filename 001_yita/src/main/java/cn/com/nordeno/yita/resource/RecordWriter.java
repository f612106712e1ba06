/*
 * Factory for PartitionRecordWriter instances, with a compatibility check against a
 * WriterProvider.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public interface RecordWriter<T, K, V> {
    @InterfaceAudience.Private
    PartitionRecordWriter<T, K, V> newPartitionRecordWriter();

    boolean isCompatibleWriterProvider(WriterProvider<T, K, V> provider);
}
