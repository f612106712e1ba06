/*
 * Marks partition record writers whose record type is Tuple; it adds no members.
 */
package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordWriter;

@InterfaceAudience.Private
public interface PartitionTupleRecordWriter<K, V> extends
        PartitionRecordWriter<Tuple, K, V> {

}
