/*
 * Parses each whitespace-delimited record as a Long: the partition reader decodes the record's
 * bytes as UTF-8 and hands the text to Long.decode. Its reader type is keyed by NullReference, not
 * by Long.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A line oriented file resource source connector
 */
@InterfaceAudience.Public
public class WhitespaceLongRecordReader extends AbstractWhitespaceRecordReader<Long> {

    @InterfaceAudience.Private
    @Override
    public PartitionRecordReader<ByteBuffer, NullReference, Long> newPartitionRecordReader() {
        return new LongPartitionReader();
    }

    private class LongPartitionReader extends PartitionWhiteSpaceReader {

        protected Long readLong(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) {
            // Long.decode takes an optional sign and decimal, 0x or # hex, or leading-zero octal,
            // so "010" gives 8 and "0x10" gives 16. Text that is not a number throws
            // NumberFormatException out of getRecordValue.
            return Long.decode(
                    getUtf8RecordValue(start, end, byteBuffer, charBuffer)
            );
        }

        @Override
        protected Long getRecordValue(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) throws IOException {
            return readLong(start, end, byteBuffer, charBuffer);
        }

    }

}
