/*
 * Reader provider type fixed to ResultBuffer records, with K and V left generic.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ReaderProvider;

@InterfaceAudience.Public
public interface ResultReaderProvider<K, V> extends ReaderProvider<ResultBuffer, K, V> {
}
