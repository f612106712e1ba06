/*
 * Writes RowId and CFColValMap records as KVRow rows. Each partition writer reuses one row:
 * consume loads a key and value into it, and write hands that same row to the partition writer. A
 * write must therefore follow each consume before the next consume overwrites the row.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordWriter;
import cn.com.nordeno.yita.resource.PartitionWriter;
import cn.com.nordeno.yita.resource.WriterProvider;
import cn.com.nordeno.yita.resource.hbase.impl.CFColValMap;
import cn.com.nordeno.yita.resource.hbase.impl.KVRow;
import cn.com.nordeno.yita.resource.hbase.impl.KVRowRecordWriter;
import cn.com.nordeno.yita.resource.hbase.impl.KVRowWriterProvider;
import cn.com.nordeno.yita.resource.hbase.impl.PartitionKVRowRecordWriter;
import cn.com.nordeno.yita.resource.hbase.impl.RowId;

import java.io.IOException;

/**
 * A trivial record writer which places each record's row key and column map on a row.
 */
@InterfaceAudience.Public
public class HBaseRecordWriter implements KVRowRecordWriter<RowId, CFColValMap> {

    @Override
    public PartitionRecordWriter<KVRow, RowId, CFColValMap> newPartitionRecordWriter() {
        return new KVRowPartitionWriter();
    }

    @Override
    public boolean isCompatibleWriterProvider(WriterProvider<KVRow, RowId, CFColValMap> p) {
        return p instanceof KVRowWriterProvider;
    }

    @SuppressWarnings("unchecked")
    private final class KVRowPartitionWriter implements PartitionKVRowRecordWriter<RowId, CFColValMap> {
        /**
         * Shared by every consume and write on this writer and never replaced.
         */
        private final KVRow row;

        KVRowPartitionWriter() {
            row = new KVRow();
        }

        @Override
        public void begin() throws IOException {
            // no impl
        }

        @Override
        public int write(PartitionWriter<KVRow, RowId, CFColValMap> partition) throws IOException {
            // Passes whatever the last consume stored and returns the partition's count unchanged.
            return partition.write(row);
        }

        @Override
        public int flush(PartitionWriter<KVRow, RowId, CFColValMap> partition) throws IOException {
            // no impl
            return 0;
        }

        protected KVRow getRow() {
            return row;
        }

        @Override
        public int consume(RowId k, CFColValMap v) throws IOException {
            KVRow r = getRow();
            r.putKey(k);
            r.putValue(v);
            // Both parts are stored even when one is null, but the record counts as 1 only when
            // key and value are both present.
            return k != null && v != null ? 1 : 0;
        }
    }
}
