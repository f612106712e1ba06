package cn.com.nordeno.yita.resource.hbase;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.hbase.impl.HBaseFragmentInfo;
import cn.com.nordeno.yita.resource.hbase.impl.HBasePartitionAllocator;
import cn.com.nordeno.yita.resource.hbase.impl.ResultBuffer;
import cn.com.nordeno.yita.resource.hbase.impl.ResultReader;
import cn.com.nordeno.yita.resource.hbase.impl.ResultReaderProvider;
import cn.com.nordeno.yita.resource.hbase.impl.ResultRecordReader;
import cn.com.nordeno.yita.resource.hbase.impl.RowId;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hbase 테이블에서 {@link KeyValue} 단위의 레코드를 읽어오는 {@link ResultReaderProvider} 구현이다.
 * <p>
 * @param <K> {@link RowId} 
 * @param <V> {@link KeyValueSet}
 */
@InterfaceAudience.Public
public class HBaseReaderProvider<K,V> extends HBaseProvider implements ResultReaderProvider<K,V> {

	static final Logger logger = LoggerFactory.getLogger(HBaseReaderProvider.class);
	
	/**
	 * This scan is a template. Each partition reader copies it and narrows the copy to one
	 * fragment's rows.
	 */
	private Scan scan = null;
	private Map<byte[], byte[][]> colFamilyMap = null;
	
	/**
	 * it uses the default Hbase configuration 
	 * and scans all columns of the table
	 * @param tableName {@link String} hbase table name
	 */
	public HBaseReaderProvider(String tableName) throws HBaseException{

		super(tableName);
		this.scan = new Scan();
		// 500 rows are fetched per round trip. Block caching is off so that a full scan does not
		// evict cached blocks other readers need.
		scan.setCaching(500);
		scan.setCacheBlocks(false);
	}
	
	/**
	 * it uses the given Hbase configuration 
	 * and scans all columns of the table
	 * @param config {@link Configuration} hbase configuration
	 * @param tableName {@link String} hbase table name
	 */
	public HBaseReaderProvider(Configuration config, String tableName) throws HBaseException{
		super(config, tableName);
		this.scan = new Scan();
		scan.setCaching(500);
		scan.setCacheBlocks(false);
	}

	/**
	 * 
	 * @param config  hbase configuration
	 * @param tableName hbase table name
	 * @param colFamilyMap  column family : qualifiers
	 * @param startRow  start row of scan 
	 * @param stopRow   end row of scan
	 * @throws HBaseException when failed to connect to hbase table
	 */
	public HBaseReaderProvider(Configuration config, String tableName, Map<byte[], byte[][]> colFamilyMap, byte[] startRow, byte[] stopRow) throws HBaseException{
		super(config, tableName);
		// colFamilyMap must be assigned before configureScan, which reads it.
		this.colFamilyMap = colFamilyMap;
		configureScan(startRow, stopRow);
	}
	
	/**
	 * 
	 * @param config  hbase configuration
	 * @param tableName hbase table name
	 * @param columnSetStr  column family : qualifiers
	 * @param startRow  start row of scan 
	 * @param stopRow   end row of scan
	 * @throws HBaseException when failed to connect to hbase table
	 */
	public HBaseReaderProvider(Configuration config, String tableName, String columnSetStr, String startRow, String stopRow) throws HBaseException{
		super(config, tableName);
		// Same order as above: the map is parsed before configureScan uses it.
		this.colFamilyMap = parseColFamilyMap(columnSetStr);
		configureScan(stringToBytes(startRow), stringToBytes(stopRow));
	}

	/**
	 * Null stays null, so configureScan leaves that bound open.
	 */
	private byte[] stringToBytes(String str) {
		if (str != null)
			return Bytes.toBytes(str);
		return null;
	}
	
	/**
	 * A null map scans all columns. A null qualifier array selects the whole family. A null start
	 * or stop row leaves that end of the range unbounded.
	 */
	private void configureScan(byte[] startRow, byte[] stopRow){
		this.scan = new Scan();
		this.scan.setCaching(500);
		this.scan.setCacheBlocks(false);
		
		if (this.colFamilyMap != null) {
			for(Map.Entry<byte[], byte[][]> entry: this.colFamilyMap.entrySet()) {
				byte[] family = entry.getKey();
				byte[][] qualifier = entry.getValue();
				if (qualifier != null) {
					for (int i = 0; i < qualifier.length; i++){
						this.scan.addColumn(family, qualifier[i]);
					}
				}
				else{
					this.scan.addFamily(family);
				}
			}
		}
		
		if (startRow != null)
			this.scan.setStartRow(startRow);
		if (stopRow != null)
			this.scan.setStopRow(stopRow);
	}
	
	/**
	 * Package-private. HBaseFramer reads the scan's start and stop rows from it.
	 */
	@InterfaceAudience.Private
	Scan getScan(){
		return this.scan;
	}
	
	public Map<byte[], byte[][]> getColFamilyMap(){
		return this.colFamilyMap;
	}
	
	@Override
	@InterfaceAudience.Private
	final public Map<Integer,List<? extends FragmentInfo>> allocateFragments(
			Collection<?	extends FragmentInfo> fragments, Flowlet flowlet) {
		return HBasePartitionAllocator.allocateFragments(fragments, flowlet);
	}
	
	/**
	 * Every call opens its own table. The partition argument is not used.
	 */
	@InterfaceAudience.Private
	@Override
	public HBasePartitionReader newPartitionReader(Partition p) {
		return new HBasePartitionReader();
	}
	
	@Override
	public boolean isCompatibleRecordReader(RecordReader<ResultBuffer,K,V> recordReader) {
		return recordReader instanceof ResultRecordReader;
	}
	
	@Override
	public boolean isCompatibleFramer(Framer<? super ReaderProvider<ResultBuffer,K,V>> framer) {
		return HBaseFragmentInfo.class.isAssignableFrom(framer.getFragmentInfoClass());
	}

	@InterfaceAudience.Private
	public final class HBasePartitionReader implements ResultReader<K, V> {
		HTable table = null;
		Scan scan = null;
		private ResultScanner scanner = null;

		private HBasePartitionReader() {
			try {
				this.table = new HTable(configuration, tableName);
				// Copying lets begin() set fragment bounds without altering the shared template
				// scan.
				this.scan = new Scan(HBaseReaderProvider.this.scan);
				
			} catch (IOException e) {
				logger.info("A remote or network exception occurs when creating htable.");
				throw new RuntimeException("A remote or network exception occurs when creating htable.", e);
			}
		}

		@Override
		public void begin(FragmentInfo fi) throws IOException {
			if (fi == null)
				throw new IllegalArgumentException("Specified null fragment");
			
			if (!(fi instanceof HBaseFragmentInfo))
				throw new IllegalArgumentException();
			HBaseFragmentInfo fragment = (HBaseFragmentInfo)fi;
			// These bounds replace the scan's range. HBaseFramer already clipped them to that
			// range.
			this.scan.setStartRow(fragment.getStartRow());
			this.scan.setStopRow(fragment.getStopRow());
			this.scanner = table.getScanner(scan);
		}

		/**
		 * Returns 1 per Result and -1 once the fragment is exhausted. begin() must run first so
		 * the scanner exists.
		 */
		@Override
		public int read(ResultBuffer buffer) throws IOException {
			Result result = scanner.next();
			if (result == null)
				return -1;
			
			buffer.setResult(result);
			
			return 1;
		}

		/**
		 * Only the scanner is closed here. The table stays open for the next begin() until
		 * close().
		 */
		@Override
		public void end() throws IOException {
			scanner.close();
		}

		@Override
		public void close() throws IOException {
			table.close();
		}
		
		/**
		 * The key must be a RowId. The table stays open until close().
		 */
		@Override
		public int getValue(ResultBuffer dst,K key) throws IOException {
			if (!(key instanceof RowId)) {
				throw new IOException("Unsupported key type, unable to use key as a rowkey");
			}
			RowId rowId = (RowId)key;
			Get get = new Get(rowId.get());
			
			Result result = table.get(get);
			
			dst.setResult(result);
			
			return 1;
		}

		/**
		 * Always returns null.
		 */
		@Override
		public FragmentInfo getFragmentForKey(K key) {
			return null;
		}
	}
	
	/**
	 * string -> map<byte[], byte[][]> for column family and qualifier
	 * format ==> with qualifier : colFamily_key1,key2,key3,...:colFamily_key1,key2,key3,...
	 * format ==> without qualifier : colFamily1:colFamily2:colFamily3:...
	 * example) (1) test_bb,cc:test1
	 *          (2) test:test2:test3:test4
	 * @param colFamilyMapString string type of colFamilyMap
	 * @return map<byte[], byte[][]> for column family and qualifier
	 */
	private HashMap<byte[], byte[][]> parseColFamilyMap(String colFamilyMapString){
		HashMap<byte[], byte[][]> colFamilyMap = null;
		if (colFamilyMapString != null) {
			colFamilyMap = new HashMap<byte[], byte[][]>();
			String[] colFamilyArray = colFamilyMapString.split(":");
			for (int i = 0; i < colFamilyArray.length; i++) {
				String[] keyValueArray = colFamilyArray[i].split("_");
				if (keyValueArray.length == 2) {
					String[] qualifierArray = keyValueArray[1].split(",");
					int qL = qualifierArray.length;
					byte[][] qualifier = new byte[qL][];
					for (int j = 0; j < qualifier.length; j++) {
						qualifier[j] = Bytes.toBytes(qualifierArray[j]);
					}
					colFamilyMap.put(Bytes.toBytes(keyValueArray[0]), qualifier);
				}
				else
					colFamilyMap.put(Bytes.toBytes(keyValueArray[0]), null);
			}
		}
		return colFamilyMap;
	}
}
