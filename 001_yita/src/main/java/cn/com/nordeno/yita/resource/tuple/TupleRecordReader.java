package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordReader;

/**
 * Interface for implementing {@link RecordReader} consumers of {@link Tuple} data.
 * 
 * @see TupleReader
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
@InterfaceAudience.Public
public interface TupleRecordReader<K, V> extends RecordReader<Tuple, K, V> {

}
