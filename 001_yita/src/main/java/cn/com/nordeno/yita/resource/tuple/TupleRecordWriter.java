/*
 * Record writer narrowed to Tuple records; it declares nothing further.
 */
package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordWriter;

@InterfaceAudience.Public
public interface TupleRecordWriter<K, V> extends RecordWriter<Tuple, K, V> {
    
}
