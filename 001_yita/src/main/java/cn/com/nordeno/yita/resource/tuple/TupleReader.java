package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionReader;

/**
 * Interface describing the requirements to have a source stream which produces 
 * {@link Tuple} data by implementing a {@link PartitionReader} on the engine side.
 * 
 *  @param <K> key type
 *  @param <V> value type
 */
@InterfaceAudience.Private
public interface TupleReader<K, V> extends PartitionReader<Tuple, K, V> {
  
}
