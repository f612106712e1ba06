package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.resource.ReaderProvider;

import java.io.IOException;

/**
 * FileSizeFramer calls this for every fragment, so a fragment's end can be moved to a record
 * boundary.
 */
public interface FileRecordReader<T>
{
    /**
     * Returns the length needed to ensure that the next fragment starts at a valid record boundary within the file.
     *
     *
     * @param sourceId the source file id
     * @param offset the current file offset
     * @param length the current record reader length
     * @param size the file size
     * @param readerProvider the reader provider of the file
     *
     * @return the updated length of the fragment
     *
     * @throws IOException throws this if the seeking of the next record fails
     */
    public abstract long getAlignedFragmentLength(int sourceId, long offset, long length, long size, ReaderProvider<T, ?, ?> readerProvider)
            throws IOException;
}
