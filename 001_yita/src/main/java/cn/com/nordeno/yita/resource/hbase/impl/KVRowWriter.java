package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionWriter;

/**
 * Note: this interface is internal.  It is simply the same
 * as {@link PartitionWriter} for
 * {@link KVRow}
 * objects.  Clients are not allowed to implement this interface.
 */
@InterfaceAudience.Private
public interface KVRowWriter<K, V>
  extends PartitionWriter<KVRow, K, V> {
}
