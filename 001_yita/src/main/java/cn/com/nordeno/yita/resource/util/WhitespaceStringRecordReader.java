/*
 * Decodes each whitespace-delimited record into a String with the inherited UTF-8 helper.
 * newPartitionRecordReader builds a new StringPartitionReader on every call, typed with
 * NullReference like the long reader.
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
public class WhitespaceStringRecordReader extends AbstractWhitespaceRecordReader<String> {

    @InterfaceAudience.Private
    @Override
    public PartitionRecordReader<ByteBuffer, NullReference, String> newPartitionRecordReader() {
        return new StringPartitionReader();
    }

    private class StringPartitionReader extends PartitionWhiteSpaceReader {

        /**
         * Same decoding as the file-based string reader but for the non-file base class, and
         * unlike that one it declares no IOException.
         */
        protected String readString(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) {
            return getUtf8RecordValue(start, end, byteBuffer, charBuffer);
        }

        @Override
        protected String getRecordValue(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) throws IOException {
            return readString(start, end, byteBuffer, charBuffer);
        }

    }

}
