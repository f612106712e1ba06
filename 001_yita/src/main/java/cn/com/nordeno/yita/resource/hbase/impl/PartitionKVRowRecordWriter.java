/*
 * Partition record writer type fixed to KVRow records, leaving K and V generic.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordWriter;

@InterfaceAudience.Private
public interface PartitionKVRowRecordWriter<K, V>
  extends PartitionRecordWriter<KVRow, K, V> {
}
