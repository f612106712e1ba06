package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.file.FileStatusProvider.FileStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default Framer implementation that splits files into roughly even
 * fragments, letting the record reader align each fragment end on a record
 * boundary.
 */
@InterfaceAudience.Public
public class FileSplitFramer extends AbstractFileFramer {

    /**
     * Default expected count of fragments per file.
     */
    public static final long DEFAULT_EXPECTED_FRAGMENT_COUNT = 1L;

    /**
     * Default minimum size of a fragment.
     */
    public static final long DEFAULT_MINIMUM_FRAGMENT_SIZE = -1L;// values <=
    // zero indicate
    // no minimum

    /**
     * Default maximum size of a fragment.
     */
    public static final long DEFAULT_MAXIMUM_FRAGMENT_SIZE = -1L;// values <=
    // zero indicate
    // no maximum

    /**
     * Default fragment slop fraction.
     */
    public static final double DEFAULT_FRAGMENT_SLOP = 0;

    final static Logger log = LoggerFactory.getLogger(FileSplitFramer.class);

    private long expectedFragmentCount;

    private long minimumFragmentSize;

    private long maximumFragmentSize;

    private double fragmentSlop;

    /**
     * True only when built through the no-argument constructor; setExpectedFragmentCount clears it
     * for good.
     */
    private boolean usingDefaultFragmentCount;

    public FileSplitFramer() {
		this(DEFAULT_EXPECTED_FRAGMENT_COUNT, DEFAULT_MINIMUM_FRAGMENT_SIZE, DEFAULT_MAXIMUM_FRAGMENT_SIZE, DEFAULT_FRAGMENT_SLOP, true);
    }

	public FileSplitFramer(long expectedFragmentCount) {
		this(expectedFragmentCount, DEFAULT_MINIMUM_FRAGMENT_SIZE, DEFAULT_MAXIMUM_FRAGMENT_SIZE, DEFAULT_FRAGMENT_SLOP, false);
    }

    public FileSplitFramer(long expectedFragmentCount, long minimumFragmentSize, long maximumFragmentSize) {
		this(expectedFragmentCount, minimumFragmentSize, maximumFragmentSize, DEFAULT_FRAGMENT_SLOP, false);
    }

    public FileSplitFramer(long expectedFragmentCount, double fragmentSlop) {
		this(expectedFragmentCount, DEFAULT_MINIMUM_FRAGMENT_SIZE, DEFAULT_MAXIMUM_FRAGMENT_SIZE, fragmentSlop, false);
    }

    public FileSplitFramer(long expectedFragmentCount, long minimumFragmentSize, long maximumFragmentSize,
            double fragmentSlop) {
        this(expectedFragmentCount, minimumFragmentSize, maximumFragmentSize, fragmentSlop, false);
    }

    /**
     * Sizes are compared only when both are non-negative, because a negative bound means "no
     * bound". getFragments applies a bound only when it is above zero. Slop is not checked here.
     */
    private FileSplitFramer(long expectedFragmentCount, long minimumFragmentSize, long maximumFragmentSize,
            double fragmentSlop, boolean usingDefaultFragmentCount) {
        if (minimumFragmentSize >= 0 && maximumFragmentSize >= 0 && minimumFragmentSize > maximumFragmentSize) {
            throw new IllegalArgumentException();
        }
        if (expectedFragmentCount < 1) {
            throw new IllegalArgumentException();
        }
        this.expectedFragmentCount = expectedFragmentCount;
        this.minimumFragmentSize = minimumFragmentSize;
        this.maximumFragmentSize = maximumFragmentSize;
        this.fragmentSlop = fragmentSlop;
        this.usingDefaultFragmentCount = usingDefaultFragmentCount;
    }

    /**
     * @return True if the {@code expectedFragmentCount} has not been explicitly
     *         set after construction.
     */
    public boolean hasDefaultFragmentCount() {
        return usingDefaultFragmentCount;
    }

    /**
     * @return the expected count of fragments per file. This value is used when
     *         {@code getFragments} is invoked to determine how many nominally
     *         even share should be allocated to each fragment by default. The
     *         actual number of fragments returned will depend on variables such
     *         as fragment slop allowance and maximum fragment size.
     */
    public long getExpectedFragmentCount() {
        return expectedFragmentCount;
    }

    /**
     * Set the expected count of fragments per file. See
     * {@link #getExpectedFragmentCount}.
     * 
     * @param expectedFragmentCount
     *            The new value of {@code expectedFragmentCount}.
     */
    public void setExpectedFragmentCount(long expectedFragmentCount) {
        // Same rule as the constructor: the count must be at least 1, because it is used as a
        // divisor in getFragments.
        if (expectedFragmentCount <= 0)
            throw new IllegalArgumentException();
        this.usingDefaultFragmentCount = false;
        this.expectedFragmentCount = expectedFragmentCount;
    }

    /**
     * @return the minimum size in bytes of any single file fragment.
     */
    public long getMinimumFragmentSize() {
        return minimumFragmentSize;
    }

    /**
     * @return the maximum size in bytes of any single file fragment.
     */
    public long getMaximumFragmentSize() {
        return maximumFragmentSize;
    }

    /**
     * @return the fraction of a fragment size to allow fragments to overrun by.
     *         See {@link #setFragmentSlop}.
     */
    public double getFragmentSlop() {
        return fragmentSlop;
    }

    /**
     * When generating {@linkplain FileFragmentInfo file fragments} the last
     * fragment of a file may exceed the normal target size by some fraction.
     * This prevents a final "runt" fragment that is unreasonably small
     * compared to all the other fragments for that file.
     * 
     * @param fragmentSlop
     *            The new value of {@code fragmentSlop}; (value of 0.1 = up to
     *            a 10% grace limit on a normal fragment size).
     */
    public void setFragmentSlop(double fragmentSlop) {
        // Any value is stored. Zero or negative slop means the last fragment never grows past
        // fragSize.
        this.fragmentSlop = fragmentSlop;
    }

    /**
     * Set the minimum and maximum fragment sizes.
     * 
     * @param minimumFragmentSize
     *            The new value of {@code minimumFragmentSize}.
     * @param maximumFragmentSize
     *            The new value of {@code maximumFragmentSize}.
     */
    public void setFragmentSize(long minimumFragmentSize, long maximumFragmentSize) {
        // A negative value on either side switches off the min/max comparison, so that side is
        // unbounded.
        if (minimumFragmentSize >= 0 && maximumFragmentSize >= 0 && minimumFragmentSize > maximumFragmentSize) {
            throw new IllegalArgumentException();
        }
        this.minimumFragmentSize = minimumFragmentSize;
        this.maximumFragmentSize = maximumFragmentSize;
    }

    @Override
    public Collection<? extends FragmentInfo> getFragments(ReaderProvider<ByteBuffer, ?, ?> provider,
            RecordReader<ReaderProvider<ByteBuffer, ?, ?>, ?, ?> recordReader) {
        // The cast below depends on this check passing for FileStatusProvider instances.
        if (!isCompatibleProvider(provider)) {
            throw new IllegalArgumentException();
        }

        FileStatusProvider fileProvider = (FileStatusProvider) provider;
        List<FileFragmentInfo> fragments = new ArrayList<FileFragmentInfo>();

        Collection<? extends FileStatus> files = fileProvider.getFileStatus();
        // The assert only runs with -ea. Without it, a reader of another type fails on the cast
        // with ClassCastException.
        assert recordReader instanceof FileByteRecordReader;
        FileByteRecordReader fileReader = (FileByteRecordReader) recordReader;

        // A null or empty file list gives an empty result, and null entries are skipped.
        if (files != null && !files.isEmpty()) {
            for (FileStatus status : files) {
                if (status != null) {
                    final long fileSize = status.getSize();
                    // Integer division truncates. For example, 1000 bytes with a count of 3 gives
                    // fragSize 333. The minimum is applied first and the maximum second.
                    long fragSize = fileSize / expectedFragmentCount;
                    if (fragSize < minimumFragmentSize && minimumFragmentSize > 0) {
                        fragSize = minimumFragmentSize;
                    }
                    if (fragSize > maximumFragmentSize && maximumFragmentSize > 0) {
                        fragSize = maximumFragmentSize;
                    }
                    // A file smaller than the count gives 0, for example 2 bytes / 3 = 0. Forcing
                    // 1 keeps start advancing.
                    if (fragSize <= 0)// fallback if fragSize is zero
                        fragSize = 1;
                    // Slop is truncated to whole bytes. For example, fragSize 333 with slop 0.1
                    // gives 33.
                    final long slop = fragmentSlop > 0 ? ((long) (fragSize * fragmentSlop)) : 0;

                    long start = 0;
                    while (start < fileSize) {
                        long remaining = fileSize - start;
                        // A tail no bigger than slop is absorbed into the current fragment. For
                        // example, with 1000 bytes, fragSize 333 and slop 33, the fragments are
                        // 333, 333 and 334, not a fourth fragment of 1 byte.
                        long length = remaining < fragSize // remaining part
                                                           // smaller than frag
                                                           // size.
                                ? // then use it
                                remaining
                                // else let it overrun by slop or normal
                                : remaining - fragSize > slop ? fragSize : remaining;

                		// let the reader move the fragment end onto a record boundary
                        long align = length;
                        try {
                        	align = fileReader.getAlignedFragmentLength(status.getId(), start, length, fileSize, provider);
                        }
                        catch (IOException e) {
                            log.warn("Unable to ensure file fragment ends on a record boundary: {}", e.getMessage());
                        }

                    	FileFragmentInfo fragPart = new FileFragmentInfo(status.getId(), start, align, fileSize);
                        fragments.add(fragPart);
                        // Each fragment starts where the aligned previous one ended, so fragments
                        // tile the file with no gap or overlap.
                        start += align;
                    }
                }
            }
        }
        return fragments;
    }
}
