/*
 * Writer provider narrowed to Tuple records; it adds no methods.
 */
package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.WriterProvider;

@InterfaceAudience.Public
public interface TupleWriterProvider<K, V> extends WriterProvider<Tuple, K, V> {
}
