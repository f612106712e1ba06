/*
 * Turns each whitespace-delimited record of a file buffer into a LazyString by copying its raw
 * bytes behind a four-byte big-endian length header, with no character decoding. The reader hands
 * out a partition reader whose getRecordValue passes the record's byte range to readLazyString.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.io.primitive.LazyString;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A line oriented file resource source connector for special LazyString serialization
 * 特殊序列化的懒字符串。类似String，但反序列化时只是复制字节码
 */
@InterfaceAudience.Public
public class WhitespaceFileLazyStringRecordReader extends AbstractWhitespaceFileRecordReader<LazyString> {

    @InterfaceAudience.Private
    @Override
    public PartitionRecordReader<ByteBuffer, Long, LazyString> newPartitionRecordReader() {
        return new LazyStringPartitionReader();
    }

    private class LazyStringPartitionReader extends PartitionWhiteSpaceFileReader {

        protected LazyString readLazyString(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) {
            LazyString lazyString = new LazyString();
            int len = end - start;
            int parentPos = byteBuffer.position();
            // The first four bytes are reserved for the length header, so a 5-byte record gets a
            // 9-byte array with the copy in bytes 4 to 8.
            int padLen = 4;
            byte[] bytes = new byte[padLen+len];
            byteBuffer.position(start);
            byteBuffer.get(bytes, padLen, len);
            // The header bytes are written into this same array after the call.
            lazyString.setSerializedData(bytes);
            // 添加头标识
            bytes[0] = (byte) (len >> 24);
            // Together with the byte above, the length is stored big-endian: a length of 300 gives
            // 0, 0, 1, 44.
            bytes[1] = (byte) (len >> 16);
            bytes[2] = (byte) (len >> 8);
            bytes[3] = (byte) (len);
            // The absolute position(start) and the relative get moved the buffer to end, so the
            // caller's position is put back for the enclosing scan.
            byteBuffer.position(parentPos);
            return lazyString;
        }

        @Override
        protected LazyString getRecordValue(int start, int end, ByteBuffer byteBuffer, Buffer charBuffer) throws IOException {
            return readLazyString(start, end, byteBuffer, charBuffer);
        }

    }

}
