/*
 * Record writer type fixed to KVRow records, leaving K and V open.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordWriter;

@InterfaceAudience.Public
public interface KVRowRecordWriter<K, V> extends RecordWriter<KVRow, K, V> {
}
