package cn.com.nordeno.yita.resource.hbase;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.hbase.impl.ResultRecordReader;
import cn.com.nordeno.yita.resource.util.HBaseRecordReader;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Hbase 테이블을 읽어와 {@link InputResource}로 사용한다.
 * <p>
 * <p>
 * {@link HBaseReaderProvider}가 제공하는 {@link HBasePartitionReader}를 사용하여,
 * 할당된 파티션의 레코드를 읽어온다. 
 * <ul>
 * <li>{@link HBasePartitionReader#begin(FragmentInfo) begin():} {@link HBaseFragmentInfo}로부터
 * startRow, stopRow 정보를 읽어 scan 범위를 설정한다.</li>
 * <li>{@link HBasePartitionReader#read(ResultBuffer) read():} fragment로 부터 {@link ResultBuffer} 단위
 * 의 레코드를 읽어온다.</li>
 * <li>{@link HBasePartitionReader#end() end():}</li>
 * <li>{@link HBasePartitionReader#close() close():}</li>
 * </ul>
 * 읽어온 레코드에 필터, 변환작업이 필요하다면, 해당 구현을 구현하면 된다.
 * <p>
 * 읽어오는 레코드 단위는 K,V 의 형식으로 키-값 쌍으로 이루어져 있으며,
 * {@link HBaseResourceReader}는 이를 {@link DataFlow}로 내보낸다.
 * 
 * @see HBaseReaderProvider
 * @see HBaseFramer
 * @param <K> {@link RowId} 
 * @param <V> {@link KeyValueSet}
 */
@InterfaceAudience.Public
public class HBaseResourceReader<K,V> extends ResourceReader<K, V> {

	/**
	 * Registers the provider, record reader and framer under the name "HBase_Reader".
	 */
	public HBaseResourceReader(
			HBaseReaderProvider<K, V> provider,
			ResultRecordReader<K, V> recordReader, HBaseFramer framer) throws IOException{
		super("HBase_Reader", provider, recordReader, framer);
	}

	/**
	 * Builds the provider, an HBaseRecordReader and an HBaseFramer itself. Provider construction
	 * throws HBaseException if HBase is unreachable.
	 */
	public HBaseResourceReader(Configuration config, String tableName, Map<byte[], byte[][]> colFamilyMap, byte[] startRow, byte[] stopRow) throws IOException, HBaseException{
		super("HBase_Reader", new HBaseReaderProvider<K,V>(config, tableName, colFamilyMap, startRow, stopRow), (ResultRecordReader<K,V>) (ResultRecordReader<?,?>) new HBaseRecordReader(), new HBaseFramer());
	}	
}
