/*
 * Writer provider type fixed to KVRow records, with K and V left open.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.WriterProvider;

@InterfaceAudience.Public
public interface KVRowWriterProvider<K, V>
  extends WriterProvider<KVRow, K, V> {
}
