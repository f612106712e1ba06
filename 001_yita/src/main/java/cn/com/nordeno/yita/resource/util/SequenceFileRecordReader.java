/*
 * Reads Hadoop SequenceFile data as tuples, using the tuple field extraction it inherits. It
 * stretches each file fragment so that the fragment ends at a record end reported by the sequence
 * file provider.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.file.FileTupleRecordReader;
import cn.com.nordeno.yita.resource.hdfs.SequenceFileReaderProvider;
import cn.com.nordeno.yita.resource.tuple.Tuple;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A standard file record reader for
 * <code>org.apache.hadoop.io.SequenceFile.Reader</code> files.
 * Retrieves <code>Tuple</code> entities and returns them with a key/value set by value.
 */
@InterfaceAudience.Public
public class SequenceFileRecordReader<K, V> extends TupleFieldRecordReader<K, V>
        implements FileTupleRecordReader<K, V> {
    private static final Logger LOG = LoggerFactory.getLogger(SequenceFileRecordReader.class);

    @Override
    public long getAlignedFragmentLength(int sourceId,
            long currentFragmentOffset,
            long currentFragmentLength,
            long fileSize,
            ReaderProvider<Tuple, ?, ?> p)
            throws IOException {
        long nl = currentFragmentLength;
        // nextOffset is where the following fragment would start.
        final long nextOffset = currentFragmentOffset + currentFragmentLength;
        // The cast below needs a SequenceFileReaderProvider. With assertions off, any other
        // provider fails with ClassCastException instead.
        assert p instanceof SequenceFileReaderProvider;
        final SequenceFileReaderProvider<?, ?> sp = (SequenceFileReaderProvider<?, ?>) p;
        if (nextOffset >= fileSize) {
            LOG.trace(
                    "Final fragment: sourceId={} fileSize={} currentOffset={} fragmentLength={}",
                    sourceId, fileSize, currentFragmentOffset, currentFragmentLength);
        }
        // Only fragments ending before the file end are stretched, and the last fragment keeps its
        // length. For example, offset 0, length 1000, file size 5000 and a reported record end of
        // 1024 give a length of 1024.
        if (nextOffset < fileSize) {
            final long idx = sp.getNextRecordEnd(sourceId, nextOffset);
            nl = idx - currentFragmentOffset;
            LOG.trace(
                    "Fragment: sourceId={} fileSize={} "
                            + "currentOffset={} fragmentLength={} adjustedLength={}",
                    sourceId, fileSize, currentFragmentOffset, currentFragmentLength, nl);
        }
        return nl;
    }
}
