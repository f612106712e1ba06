/*
 * Partition writer fixed to Tuple records, with no members of its own.
 */
package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionWriter;

@InterfaceAudience.Private
public interface TupleWriter<K, V> extends PartitionWriter<Tuple, K, V>{
  
}
