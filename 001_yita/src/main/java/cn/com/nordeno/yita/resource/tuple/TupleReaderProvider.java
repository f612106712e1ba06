package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ReaderProvider;

/**
 * Interface extending the {@link ReaderProvider} used by the client to implement the source stream
 * via a {@link TupleReader} on the engine side.
 * 
 *  @param <K>  key type
 *  @param <V>  value type
 */
@InterfaceAudience.Public
public interface TupleReaderProvider<K, V> extends ReaderProvider<Tuple, K, V> {

}
