/*
 * Splits each file into fragments of about fragmentSize bytes. The division remainder is spread
 * across the leading fragments. A tail no larger than fragmentSlop times the current fragment is
 * merged into the fragment before it. Each proposed length is passed to the record reader, which
 * may move the end to a record boundary. The next fragment starts wherever the previous one ended.
 * A file no larger than fragmentSize, or any file when fragmentSize is not positive, becomes a
 * single whole-file fragment.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class FileSizeFramer
        extends AbstractFileFramer
{
    static final Logger logger = LoggerFactory.getLogger(FileSizeFramer.class);

    public static final long DEFAULT_FRAGMENT_SIZE = 100L * 1024L * 1024L;   // 100MiB
    public static final double DEFAULT_FRAGMENT_SLOP = 0.50;  // 50%

    long fragmentSize = DEFAULT_FRAGMENT_SIZE;
    double fragmentSlop = DEFAULT_FRAGMENT_SLOP;

    public FileSizeFramer()
    {
        this(DEFAULT_FRAGMENT_SIZE, DEFAULT_FRAGMENT_SLOP);
    }

    public FileSizeFramer(long fragmentSize)
    {
        this(fragmentSize, DEFAULT_FRAGMENT_SLOP);
    }

    public FileSizeFramer(long fragmentSize, double fragmentSlop)
    {
        this.fragmentSize = fragmentSize;
        this.fragmentSlop = fragmentSlop;
    }

    public long getFragmentSize()
    {
        return fragmentSize;
    }

    public void setFragmentSize(long fragmentSize)
    {
        this.fragmentSize = fragmentSize;
    }

    public double getFragmentSlop()
    {
        return fragmentSlop;
    }

    public void setFragmentSlop(double fragmentSlop)
    {
        this.fragmentSlop = fragmentSlop;
    }

    @Override
    public Collection<? extends FragmentInfo> getFragments(ReaderProvider<ByteBuffer, ?, ?> provider,
                                                           RecordReader<ReaderProvider<ByteBuffer, ?, ?>, ?, ?> recordReader)
    {
        //
        // Sanity checks
        //
        if (!isCompatibleProvider(provider)) {
            throw new IllegalArgumentException();
        }

        FileStatusProvider fileStatusProvider = (FileStatusProvider) provider;
        List<FragmentInfo> fragments = new ArrayList<>();
        Collection<? extends FileStatusProvider.FileStatus> files = fileStatusProvider.getFileStatus();

        // This is a little hackish, as it means that the framer
        // is dependant on the record reader implementation
        assert (recordReader instanceof FileByteRecordReader);
        // When assertions are disabled, this cast throws ClassCastException for any other record
        // reader. It runs before the empty-file check.
        FileByteRecordReader fileRecordReader = (FileByteRecordReader) recordReader;

        if ((files == null) || files.isEmpty()) {
            return fragments;
        }

        //
        // Deal with a file
        //
        for (FileStatusProvider.FileStatus file : files) {
            long fileSize = file.getSize();
            // A zero-length file goes to the else branch and becomes one fragment of length 0.
            if ((fileSize > fragmentSize) && (fragmentSize > 0)) {

                // Need to generate multiple fragments
                long fragmentCount = fileSize / fragmentSize;
                long remainder = fileSize % fragmentSize;

                // Iterate over the fragments and assign a slice of the file to each fragment
                for (long fragment_offset = 0L,
                     partial_size = (remainder > 0) ? Math.max(remainder / fragmentCount, 1) : 0L;
                     fragment_offset < fileSize; ) {

                    long record_reader_size = fragmentSize;

                    if (remainder > 0) {
                        long partial = Math.min(remainder, partial_size);

                        remainder -= partial;
                        record_reader_size += partial;
                    }

                    // Ensure that this next fragment isn't *too* large
                    long remaining_size = fileSize - fragment_offset;
                    long diff = remaining_size - record_reader_size;
                    long slop_size = (fragmentSlop > 0.0) ? (long) (fragmentSlop * record_reader_size) : 0L;

                    // Continuing the example, the first fragment is 125 bytes and leaves 125 more,
                    // which is above the slop of 62, so it stays at 125. The second fragment finds
                    // diff 0 and takes the last 125 bytes.
                    if ((remaining_size < record_reader_size) || (diff <= slop_size)) {
                        record_reader_size = remaining_size;
                    }

                    try {
                        record_reader_size = fileRecordReader.getAlignedFragmentLength(file.getId(), fragment_offset,
                                record_reader_size, fileSize, provider);
                    } catch (IOException ex) {
                        // If alignment fails, the unaligned length is kept and framing goes on.
                        logger.warn("Unable to ensure file fragment ends on a record boundary: {}", ex.getMessage());
                    }

                    // Create the fragment
                    fragments.add(new FileFragmentInfo(file.getId(), fragment_offset, record_reader_size, fileSize));

                    // Move to the next fragment offset
                    fragment_offset += record_reader_size;
                }
            }
            else {
                fragments.add(new FileFragmentInfo(file.getId(), 0L, fileSize, fileSize));
            }
        }
        return fragments;
    }
}
