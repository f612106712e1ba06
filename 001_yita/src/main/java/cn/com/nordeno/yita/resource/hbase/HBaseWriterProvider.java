package cn.com.nordeno.yita.resource.hbase;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordWriter;
import cn.com.nordeno.yita.resource.hbase.impl.KVRow;
import cn.com.nordeno.yita.resource.hbase.impl.KVRowRecordWriter;
import cn.com.nordeno.yita.resource.hbase.impl.KVRowWriter;
import cn.com.nordeno.yita.resource.hbase.impl.KVRowWriterProvider;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase {@link KVRowWriterProvider} 구현체로서, {@link KVRowRecordWriter}를 사용하는
 * 레코드의 키와 값을 각각 {@link RowId}, {@link KeyValueSet}로 받아들인다.
 * <p>
 * 예를 들어 {@link KeyValueSet} 하나에 {@link KeyValue} 메시지 복수 개를 누적시키고
 * HBase의 레코드 하나를 각 {@link KeyValueSet}에 대응시킬 수 있다.
 * <p>
 * 
 * @param <K> 레코드의 키, {@link RowId} 
 * @param <V> 레코드의 값, {@link KeyValueSet}
 */
@InterfaceAudience.Public
public class HBaseWriterProvider<K,V> extends HBaseProvider implements KVRowWriterProvider<K,V> {

	static final Logger logger = LoggerFactory.getLogger(HBaseWriterProvider.class);
	/**
	 * it uses the default Hbase configuration 
	 * and (re)creates the table with the given column families
	 * @param tableName
	 * @param colFamilySet
	 * @param colSet
	 */
	public HBaseWriterProvider(String tableName, Set<byte[]> colFamilySet, Set<byte[]> colSet) throws HBaseException{
		// An IOException from createTable fails construction with an HBaseException. A null
		// family set is not caught, so it propagates as IllegalArgumentException.
		super(tableName);

		try {
			createTable(tableName, colFamilySet, colSet);
		} catch (IOException e) {
			throw new HBaseException(logger, "A remote or network exception occurs when creating a table", e);
		}
	}

	/**
	 * 
	 * @param config
	 * @param tableName
	 * @param colFamilySet
	 * @param colSet
	 */
	public HBaseWriterProvider(Configuration config, String tableName, Set<byte[]> colFamilySet, Set<byte[]> colSet) throws HBaseException {
		super(config, tableName);

		try {
			createTable(tableName, colFamilySet, colSet);
		} catch (IOException e) {
			throw new HBaseException(logger, "A remote or network exception occurs when creating a table", e);
		}
	}

	/**
	 * 
	 * @param config hbase configuration
	 * @param tableName table name
	 * @param colFamilySetStr column family set
	 * @param colSetStr column set
	 */
	public HBaseWriterProvider(Configuration config, String tableName, String colFamilySetStr, String colSetStr) throws HBaseException {
		super(config, tableName);

		try {
			// A null family string becomes a null set, which createTable rejects.
			createTable(tableName, stringToByteSet(colFamilySetStr), stringToByteSet(colSetStr));
		} catch (IOException e) {
			throw new HBaseException(logger, "A remote or network exception occurs when creating a table", e);
		}
	}

	/**
	 * Any existing table of this name is deleted along with its data. HBase requires a table to be
	 * disabled before it can be deleted.
	 */
	private void createTable(String tableName, Set<byte[]> colFamilySet, Set<byte[]> colSet) throws IOException {
		if (colFamilySet == null)
			throw new IllegalArgumentException("Specified null column family set");

		HBaseAdmin admin = new HBaseAdmin(this.configuration);
		try {
			TableName table = TableName.valueOf(Bytes.toBytes(tableName));

			if (admin.tableExists(table)) {
				admin.disableTable(table);
				admin.deleteTable(table);
			}
			HTableDescriptor tableDescriptor = new HTableDescriptor(table);

			for (byte[] colFamily : colFamilySet) {
				tableDescriptor.addFamily(new HColumnDescriptor(colFamily));
			}
			admin.createTable(tableDescriptor);

			Iterator<byte[]> colSetIter = null;
			if (colSet != null) {
				colSetIter = colSet.iterator();
				while(colSetIter.hasNext()){
					// Entries of colSet are added as extra column families after the table is created.
					admin.addColumn(tableName, new HColumnDescriptor(colSetIter.next()));
				}
			}
		} finally {
			admin.close();
		}
	}

	@InterfaceAudience.Private
	@Override
	public HBasePartitionWriter newPartitionWriter(Partition p) {
		return new HBasePartitionWriter(p.getId());
	}

	@Override
	public boolean isCompatibleRecordWriter(RecordWriter<KVRow,K,V> writer) {
		return writer instanceof KVRowRecordWriter;
	}

	@InterfaceAudience.Private
	public final class HBasePartitionWriter implements KVRowWriter<K,V> {

		private final int partitionId;
		HTable table = null;
		Put put = null;

		/**
		 * {@link HBasePartitionWriter} 인스턴스를 초기화한다.
		 * @param partitionId
		 */
		private HBasePartitionWriter(int partitionId) {
			// Negative partition ids are rejected.
			if (partitionId < 0)
				throw new IllegalArgumentException();
			this.partitionId = partitionId;

			try{
				table = new HTable(configuration, tableName);
				// With auto-flush off, puts are buffered on the client and sent when the buffer
				// fills or when the table is closed.
				table.setAutoFlushTo(false);

			} catch (IOException e){
				throw new IllegalStateException("A remote or network exception occurs when creating htable.", e);
			}
		}

		/**
		 * 해당 독출된 partition의 id
		 * @return {@link int} id 
		 */
		public int getPartitionId() {
			return partitionId;
		}

		@Override
		public void begin() throws IOException {
		}

		@Override
		public int write(KVRow record) throws IOException {
			// Each record becomes one Put keyed by the record's row id, carrying every
			// family/qualifier/value cell of the record's value.
			this.put = new Put(record.getKey().get());
			for(Map.Entry<byte[], NavigableMap<byte[], byte[]>> entry : record.getValue().get().entrySet()){
				byte[] family = entry.getKey();
				for(Map.Entry<byte[], byte[]> values : entry.getValue().entrySet()){
					byte[] qualifier = values.getKey();
					byte[] fieldValue = values.getValue();
					this.put.add(family, qualifier, fieldValue);
				}
			}
			// Buffered because of the auto-flush setting above. Nothing may reach the server until
			// a flush or close().
			table.put(put);

			return 1;
		}

		/**
		 * Closing the table flushes any puts still buffered.
		 */
		@Override
		public void close() throws IOException {
			this.table.close();
		}
	}

	/**
	 * Splits on ','. Example: "a,b" gives {a, b}, and null gives null. byte[] hashes by identity,
	 * so duplicate names stay as separate entries.
	 */
	private HashSet<byte[]> stringToByteSet(String setString) {
		HashSet<byte[]> result = null;
		if (setString != null) {
			result = new HashSet<byte[]>();
			String[] stringSplit = setString.split(",");
			for(int i = 0; i < stringSplit.length; i++) {
				result.add(Bytes.toBytes(stringSplit[i]));
			}
		}
		return result;
	}
}
