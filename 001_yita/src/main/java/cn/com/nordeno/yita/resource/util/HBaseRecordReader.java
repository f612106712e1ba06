/*
 * Turns HBase Result objects into RowId and CFColValMap records. The outer reader only hands out
 * partition readers and checks that a provider or framer fits, while the inner partition reader
 * does the work. Streaming goes read then produce through one reused buffer. Keyed lookups go
 * getValue then retrieve for the same operation number, and each number holds its own buffer from
 * getValue until retrieve releases it to that partition reader's free pool.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.PartitionReader;
import cn.com.nordeno.yita.resource.PartitionRecordReader;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.hbase.impl.CFColValMap;
import cn.com.nordeno.yita.resource.hbase.impl.HBaseFragmentInfo;
import cn.com.nordeno.yita.resource.hbase.impl.PartitionResultRecordReader;
import cn.com.nordeno.yita.resource.hbase.impl.ResultBuffer;
import cn.com.nordeno.yita.resource.hbase.impl.ResultReaderProvider;
import cn.com.nordeno.yita.resource.hbase.impl.ResultRecordReader;
import cn.com.nordeno.yita.resource.hbase.impl.RowId;

import java.io.IOException;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.hbase.client.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic record reader which transferred data from a HBase Result objects
 * to a {@link cn.com.nordeno.yita.resource.hbase.impl.RowId}/{@link cn.com.nordeno.yita.resource.hbase.impl.CFColValMap}
 * pair.
 */
@InterfaceAudience.Public
public class HBaseRecordReader implements ResultRecordReader<RowId, CFColValMap> {
    private static final Logger LOG = LoggerFactory.getLogger(HBaseRecordReader.class);

    @Override
    @InterfaceAudience.Private
    public PartitionRecordReader<ResultBuffer, RowId, CFColValMap> newPartitionRecordReader() {
        return new ResultPartitionReader();
    }

    @Override
    public boolean isCompatibleReaderProvider(ReaderProvider<ResultBuffer, RowId, CFColValMap> p) {
        return p instanceof ResultReaderProvider;
    }

    @Override
    public boolean isCompatibleFramer(Framer<? super ReaderProvider<ResultBuffer, RowId, CFColValMap>> f) {
        // Accepts a framer whose fragment info class is HBaseFragmentInfo or any subclass of it.
        return HBaseFragmentInfo.class.isAssignableFrom(f.getFragmentInfoClass());
    }

    private class ResultPartitionReader implements PartitionResultRecordReader<RowId, CFColValMap> {
        /**
         * Maps a get-operation number to the buffer it holds between getValue and retrieve, so a
         * number is bound to at most one buffer at a time.
         */
        private final ConcurrentHashMap<Integer, ResultBuffer> buffersByOp;
        /**
         * Released buffers wait here and are reused before any new buffer is allocated.
         */
        private final ConcurrentLinkedQueue<ResultBuffer> freeBuffers;
        /**
         * Filled by read and consumed by produce, so each read overwrites the row the previous
         * read left.
         */
        private ResultBuffer current;

        public ResultPartitionReader() {
            this.buffersByOp = new ConcurrentHashMap<Integer, ResultBuffer>();
            this.freeBuffers = new ConcurrentLinkedQueue<ResultBuffer>();
            this.current = new ResultBuffer();
        }

        @Override
        public boolean begin(FragmentInfo fragmentInfo) throws IOException {
            // Only null is rejected, with false and a log line rather than an exception; any
            // non-null fragment is accepted without inspection.
            if (fragmentInfo == null) {
                LOG.info("fragment must be assigned");
                return false;
            }

            return true;
        }

        @Override
        public int read(PartitionReader supplier) throws IOException {
            final int n = supplier.read(current);
            // A count of zero is folded into -1, so callers see either a positive count or -1.
            if (n > 0) {
                return n;
            } else {
                return -1;
            }
        }

        @Override
        public void produce(DedicatedFlow<RowId, CFColValMap> connector) throws IOException {
            final Result r = current.getResult();
            final RowId key = new RowId(r.getRow());
            // getNoVersionMap maps family to qualifier to latest value, so older cell versions are
            // left out of the record.
            final NavigableMap<byte[], NavigableMap<byte[], byte[]>> rm = r.getNoVersionMap();
            final CFColValMap value = new CFColValMap(rm);
            connector.push(key, value);
        }

        @Override
        public int getValue(
                PartitionReader<ResultBuffer, RowId, CFColValMap> partition, RowId key, int i) throws IOException {
            // The buffer stays bound to i after this returns, and retrieve with the same i finds
            // it and frees it, so the two calls must come in that order.
            final ResultBuffer buffer = acquireBuffer(i);
            final int n = partition.getValue(buffer, key);
            if (n > 0) {
                return n;
            } else {
                return -1;
            }
        }

        @Override
        public CFColValMap retrieve(RowId key, int i) throws IOException {
            ResultBuffer buffer = acquireBuffer(i);
            CFColValMap value = null;
            try {
                final Result r = buffer.getResult();
                final NavigableMap<byte[], NavigableMap<byte[], byte[]>> rm = r.getNoVersionMap();
                return new CFColValMap(rm);
            } finally {
                // Releasing in finally unbinds i even when building the map throws.
                releaseBuffer(i, buffer);
            }
        }

        @Override
        public void flush(DedicatedFlow<RowId, CFColValMap> connector) throws IOException {
            // nothing
        }

        /**
         * Returns the buffer already bound to i, or else binds a pooled or new one. For example,
         * getValue for 3 binds buffer A, and retrieve for 3 then gets A back from the map.
         */
        protected ResultBuffer acquireBuffer(int i) {
            ResultBuffer buffer = buffersByOp.get(i);
            if (buffer == null) {
                buffer = freeBuffers.poll();
                if (buffer == null) {
                    buffer = new ResultBuffer();
                }
                // A non-null result means another thread bound i between the lookup and this put,
                // which is reported as an internal error.
                if (buffersByOp.put(i, buffer) != null) {
                    final String msg = "Buffer for get operation " + i + " already exists";
                    LOG.error("Internal error: " + msg);
                    throw new IllegalStateException(msg);
                }
            }
            return buffer;
        }

        protected void releaseBuffer(int i, ResultBuffer buffer) {
            if (buffer != null) {
                buffer.clear();
                // Clearing first keeps stale rows out of the pool, and a missing mapping for i
                // throws before the same buffer can enter the pool twice.
                if (buffersByOp.remove(i) == null) {
                    final String msg = "Buffer for get operation " + i + " already released";
                    LOG.error("Internal error: " + msg);
                    throw new IllegalStateException(msg);
                }
                freeBuffers.add(buffer);
            }
        }
    }
}
