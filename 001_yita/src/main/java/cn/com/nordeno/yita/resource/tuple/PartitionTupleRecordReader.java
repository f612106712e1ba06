package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordReader;

/**
 * Interface for implementing {@link PartitionReader} consumers of {@link Tuple} data.
 * 
 * @see TupleReader
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
@InterfaceAudience.Private
public interface PartitionTupleRecordReader<K, V> extends PartitionRecordReader<Tuple, K, V> {

}
