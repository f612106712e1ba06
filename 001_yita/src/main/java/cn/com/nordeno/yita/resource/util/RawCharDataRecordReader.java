/*
 * Reads character data without tokenizing and emits all the decoded text it holds as one String
 * key with a NullReference value. Fragments keep the length they are given, because there are no
 * record boundaries to align to. Keyed lookups are not supported.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionReader;
import cn.com.nordeno.yita.resource.PartitionRecordReader;
import cn.com.nordeno.yita.resource.ReaderProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A raw character data record reader (no tokenizing).
 * This implementation takes all character data and pushes them as a single string.
 */
@InterfaceAudience.Private
public class RawCharDataRecordReader extends CharDataRecordReader<String, NullReference> {
    static final Logger LOG = LoggerFactory.getLogger(RawCharDataRecordReader.class);

    /**
     * The constructors only forward the charset and the int argument to CharDataRecordReader and
     * keep no state here.
     */
    public RawCharDataRecordReader() {
        super();
    }

    public RawCharDataRecordReader(int s) {
        super(s);
    }

    public RawCharDataRecordReader(Charset c) {
        super(c);
    }

    public RawCharDataRecordReader(Charset c, int s) {
        super(c, s);
    }

    @Override
    public PartitionRecordReader<ByteBuffer, String, NullReference> newPartitionRecordReader() {
        return new CharPartitionReader();
    }

    @Override
    public long getAlignedFragmentLength(int sourceId,
            long currentFragmentOffset,
            long currentFragmentLength,
            long fileSize,
            ReaderProvider<ByteBuffer, ?, ?> p)
            throws IOException {
        // The length comes back unchanged, because with no tokenizing there is no record end to
        // move the split to.
        return currentFragmentLength;
    }

    final class CharPartitionReader extends PartitionCharDataRecordReader {

        public CharPartitionReader() {
            super(RawCharDataRecordReader.this);
        }

        @Override
        public void produce(DedicatedFlow<String, NullReference> connector) throws IOException {
            final CharBuffer b = getCharBuffer();
            // An empty buffer pushes nothing, so no empty string record is emitted.
            if (b.hasRemaining()) {
                final String v = new String(b.array(), b.position(), b.remaining());
                // Moving the position to the limit marks the text as consumed, so a later produce
                // or flush does not push it a second time.
                b.position(b.limit());
                connector.push(v, NullReference.INSTANCE);
            }
        }

        @Override
        public void flush(DedicatedFlow<String, NullReference> connector) throws IOException {
            // Emits any characters still left when the input ends.
            produce(connector);
        }

        @Override
        public int getValue(PartitionReader<ByteBuffer, String, NullReference> rr, String key, int i)
                throws IOException {
            // Keyed lookup is unsupported here: getValue always reports -1 and retrieve always
            // returns null.
            return -1;
        }

        @Override
        public NullReference retrieve(String key, int i) throws IOException {
            return null;
        }
    }
}
