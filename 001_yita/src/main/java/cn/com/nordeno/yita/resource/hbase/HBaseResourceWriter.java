package cn.com.nordeno.yita.resource.hbase;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.hbase.impl.KVRowRecordWriter;
import cn.com.nordeno.yita.resource.util.HBaseRecordWriter;

import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;

/**
 * Hbase에 {@link KeyValue} 단위의 레코드를 기록하고 {@link OutputResource}로 사용한다.
 * <p>
 * <p>
 * {@link HBaseWriterProvider}가 제공하는 {@link HBasePartitionWriter}를 사용하여,
 * Flowlet으로 연결된 다운스트림 플로우렛의 레코드를 읽어와 기록한다. 
 * <ul>
 * <li>{@link HBasePartitionWriter#begin() begin():}</li>
 * <li>{@link HBasePartitionWriter#write(KVRow) write():} {@link KVRow} 단위
 * 의 레코드를 기록한다.</li>
 * <li>{@link HBasePartitionWriter#close() close():}</li>
 * </ul>
 * 기록하기 전에 레코드에 필터, 변환작업이 필요하다면, 기록 전에 레코드를 가공하면 된다.
 * <p>
 * 기록하기 위한 레코드 단위는 K,V 의 형식으로 키-값 쌍으로 이루어져 있으며,
 * {@link HBaseResourceWriter}를 다운스트림 플로우렛으로 사용함으로서 입력 {@link DataFlow}로 주어진다.
 * 
 * @see HBaseWriterProvider
 * @param <K> {@link RowId} 
 * @param <V> {@link KeyValueSet}
 *
 */
@InterfaceAudience.Public
public class HBaseResourceWriter<K,V> extends ResourceWriter<K,V> {

  /**
   * Registers the provider and record writer under the name "HBase_Writer".
   */
  public HBaseResourceWriter(
      HBaseWriterProvider<K,V> provider,
      KVRowRecordWriter<K, V> recordWriter) throws IOException{
    super("HBase_Writer", provider, recordWriter);
  }


  /**
   * Building the provider here drops and recreates the named table, so any existing rows are lost.
   */
  public HBaseResourceWriter(Configuration config, String tableName, Set<byte[]> colFamilySet, Set<byte[]> colSet) throws IOException, HBaseException{
    super("HBase_Writer", new HBaseWriterProvider<K,V>(config, tableName, colFamilySet, colSet), (KVRowRecordWriter<K,V>) (KVRowRecordWriter<?,?>) new HBaseRecordWriter());
  }  

}
