/*
 * Factory for PartitionRecordReader instances, with compatibility checks against a ReaderProvider
 * and a Framer that mirror the checks on ReaderProvider.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public interface RecordReader<T, K, V> {
    @InterfaceAudience.Private
    PartitionRecordReader<T, K, V> newPartitionRecordReader();

    boolean isCompatibleReaderProvider(ReaderProvider<T, K, V> provider);

    boolean isCompatibleFramer(Framer<? super ReaderProvider<T,K,V>> framer);
}
