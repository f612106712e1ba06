/*
 * Base for partition writers that emit Tuple rows: every write passes the same fixed tuple to the
 * partition writer, so subclasses fill it through getTuple before each write.
 */
package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionWriter;

import java.io.IOException;

@InterfaceAudience.Private
public abstract class AbstractPartitionTupleRecordWriter<K, V> implements
        PartitionTupleRecordWriter<K, V> {

    private final Tuple tuple;

    public AbstractPartitionTupleRecordWriter() {
        tuple = new Tuple();
    }

    /**
     * A null tuple is rejected rather than replaced by a new one.
     */
    public AbstractPartitionTupleRecordWriter(Tuple tuple) {
        if (tuple == null) {
            throw new NullPointerException();
        }
        this.tuple = tuple;
    }

    @Override
    public void begin() throws IOException {
    }

    @Override
    public int write(PartitionWriter<Tuple, K, V> writer) throws IOException {
        return writer.write(tuple);
    }

    @Override
    public int flush(PartitionWriter<Tuple, K, V> writer) throws IOException {
        // Nothing is buffered here, so flush reports zero.
        return 0;
    }

    protected Tuple getTuple() {
        return tuple;
    }

}
