/*
 * Record reader type fixed to ResultBuffer records, leaving K and V generic.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordReader;

@InterfaceAudience.Public
public interface ResultRecordReader<K, V> extends RecordReader<ResultBuffer, K, V> {
}
