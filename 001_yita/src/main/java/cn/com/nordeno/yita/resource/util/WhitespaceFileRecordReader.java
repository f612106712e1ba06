/*
 * Supplies a partition reader that decodes each whitespace-delimited record of a file buffer into
 * a String. getRecordValue goes through readString to the inherited UTF-8 helper, and the reader
 * type is keyed by Long.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A line oriented file resource source connector
 */
@InterfaceAudience.Public
public class WhitespaceFileRecordReader extends AbstractWhitespaceFileRecordReader<String> {

    @InterfaceAudience.Private
    @Override
    public PartitionRecordReader<ByteBuffer, Long, String> newPartitionRecordReader() {
        return new WhitespaceFileStringPartitionReader();
    }

    private class WhitespaceFileStringPartitionReader extends PartitionWhiteSpaceFileReader {

        /**
         * start and end are byte offsets of one record in byteBuffer; all decoding is left to
         * getUtf8RecordValue.
         */
        protected String readString(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) throws IOException {
            return getUtf8RecordValue(start, end, byteBuffer, charBuffer);
        }

        @Override
        protected String getRecordValue(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) throws IOException {
            return readString(start, end, byteBuffer, charBuffer);
        }

    }

}
