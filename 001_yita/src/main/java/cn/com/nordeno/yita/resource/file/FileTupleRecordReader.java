package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleRecordReader;

import java.io.IOException;

/**
 * Lets a tuple reader cut fragments on element boundaries. FileSplitFramer does the same through
 * FileByteRecordReader: it starts the next fragment at offset plus the returned length, so that
 * return value decides where the neighbouring fragment begins and must not run past fileSize.
 */
@InterfaceAudience.Public
public interface FileTupleRecordReader<K, V> extends TupleRecordReader<K, V> {

    /**
     * <pre>
     *                                 
     *             &lt;--------FileFragment--------&gt; 
     *             +-------------------------------+--------------+
     * Fileblock 1 | ######t1######t2####   ####  t3 ####t4###    | 
     *             +-------------------------------+--------------+
     *                      &lt;------------E1------------&gt;      
     *                                      &lt;---------E2-------&gt;
     * </pre>
     * 
     * Since elements are read directly from files, a file fragment may end in
     * the middle of an element (depicted above as "E1" and "E2"). This method
     * returns the fragment length adjusted so that the fragment ends on an
     * element boundary.
     * 
     * @param fileId
     *            The id of the file associated with the file fragment.
     * @param fragmentOffset
     *            The offset relative to the start of the file where the
     *            fragment starts.
     * @param fragBytes
     *            The number of bytes in the fragment
     * @param fileSize
     *            The size of the file in bytes
     * @param factory
     *            A {@linkplain ReaderProvider} used to read the file
     * @return The length of the fragment aligned on a suggested element
     *         boundary
     */
    long getAlignedFragmentLength(int fileId, long fragmentOffset, long fragBytes, long fileSize,
            ReaderProvider<Tuple, ?, ?> factory) throws IOException;
}
