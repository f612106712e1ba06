package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.bytes.ByteRecordReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A byte record reader specialized for files.
 *
 * @param <K> key type
 * @param <V> value type
 */
@InterfaceAudience.Public
public interface FileByteRecordReader<K, V> extends ByteRecordReader<K, V>
{

    /**
     * Get the adjusted fragment length such that the fragment ends on a record
     * boundary. The calculation is based on the raw bytes read, without decoding
     * the data.
     *
     * @param sourceId             the source id
     * @param currentOffset        the current offset
     * @param currentFragmentLength the current fragment length
     * @param fileSize             the file size
     * @param readerProvider            the reader provider
     * @return the aligned boundary
     * @throws IOException when a read IO error occurs
     */
    long getAlignedFragmentLength(int sourceId, long currentOffset,
            long currentFragmentLength,
            long fileSize,
            ReaderProvider<ByteBuffer, ?, ?> readerProvider) throws IOException;

}
