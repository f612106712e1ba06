/*
 * Writes each key and value as fields 0 and 1 of the tuple that the inherited partition writer
 * supplies, and accepts tuple writer providers only.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordWriter;
import cn.com.nordeno.yita.resource.WriterProvider;
import cn.com.nordeno.yita.resource.tuple.AbstractPartitionTupleRecordWriter;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleRecordWriter;
import cn.com.nordeno.yita.resource.tuple.TupleWriterProvider;

import java.io.IOException;

/**
 * Consumes all records and puts the key and value into the first two fields of a tuple record.
 */
@InterfaceAudience.Public
public class SimpleTupleRecordWriter<K, V> implements TupleRecordWriter<K, V> {

    @InterfaceAudience.Public
    @Override
    public PartitionRecordWriter<Tuple, K, V> newPartitionRecordWriter() {
        return new TuplePartitionWriter();
    }

    @Override
    public boolean isCompatibleWriterProvider(WriterProvider<Tuple, K, V> p) {
        // Only TupleWriterProvider instances can receive the tuples this writer fills.
        return p instanceof TupleWriterProvider;
    }

    private final class TuplePartitionWriter extends AbstractPartitionTupleRecordWriter<K, V> {

        TuplePartitionWriter() {
        }

        @Override
        public int consume(final K k, final V v) throws IOException {
            Tuple t = getTuple();
            t.reset();
            t.put(0, k);
            t.put(1, v);

            // The tuple is filled even for a null pair. The count is 0 only when both parts are
            // null, so a pair with one null part still counts as one record, unlike the HBase
            // writer.
            if (k == null && v == null) {
                return 0;
            }
            return 1;
        }
    }
}
