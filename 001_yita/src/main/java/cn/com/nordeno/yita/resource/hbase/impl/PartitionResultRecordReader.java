/*
 * Partition record reader type fixed to ResultBuffer records, leaving K and V generic.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordReader;

@InterfaceAudience.Private
public interface PartitionResultRecordReader<K, V>
  extends PartitionRecordReader<ResultBuffer, K, V> {
}
