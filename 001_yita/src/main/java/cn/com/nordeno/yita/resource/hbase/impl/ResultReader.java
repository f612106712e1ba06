package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionReader;

/**
 * Note: this interface is internal.  It is simply the same
 * as {@link PartitionReader} for
 * {@link ResultBuffer}
 * objects.  Clients are not allowed to implement this interface.
 */
@InterfaceAudience.Private
public interface ResultReader<K, V> extends PartitionReader<ResultBuffer, K, V> {
}
