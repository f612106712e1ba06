/*
 * Divides the input files of a SequenceFileReaderProvider into fragments, which are byte ranges
 * that can be read separately, using a requested fragment size and a slop ratio. On the first
 * call, getFragments sorts the provider's files by filesystem scheme. It then builds either HDFS
 * fragments made of whole blocks, or plain file fragments whose ends are moved to record
 * boundaries by a FileTupleRecordReader. The resulting list is cached in a field, and later calls
 * return it unchanged, so size and slop must be set before the first call.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.Regulable;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.file.FileStatusProvider;
import cn.com.nordeno.yita.resource.file.FileStatusProvider.FileStatus;
import cn.com.nordeno.yita.resource.file.FileTupleRecordReader;
import cn.com.nordeno.yita.resource.hdfs.HdfsInputFile.BlockInformation;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleFramer;
import cn.com.nordeno.yita.util.Maths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class SequenceFileFramer implements Regulable, TupleFramer {

    /**
     * A non-positive fragment size turns off size-based splitting: HDFS files then get one
     * fragment per block and other files one fragment per file.
     */
    public final static long   DEFAULT_FRAGMENT_SIZE       = -1;
    /** Sane default for POSIX/PFS filesystems. */
    public final static long   DEFAULT_POSIX_FRAGMENT_SIZE = 100 * 1024 * 1024;
    /**
     * Default slop ratio: a partial block of at least half a block (HDFS) or a tail of at most
     * half a fragment (other files) is absorbed into a fragment.
     */
    public final static double DEFAULT_FRAGMENT_SLOP       = 0.5;

    final static Logger log = LoggerFactory.getLogger(SequenceFileFramer.class);

    /**
     * Requested fragment length in bytes; only the first getFragments call reads it, since later
     * calls return the cached list.
     */
    long                          fragmentSize;
    /**
     * Fraction used to decide whether a partial block or a short tail is merged into a fragment.
     */
    double                        fragmentSlop;
    /**
     * Cached results of getFragments; at most one of these two lists is filled, depending on
     * whether any input file uses the hdfs scheme.
     */
    ArrayList<HdfsFragmentInfo>   hdfsFragments;
    ArrayList<FileFragmentInfo>   fileFragments;

    public SequenceFileFramer() {
        this(DEFAULT_FRAGMENT_SIZE, DEFAULT_FRAGMENT_SLOP);
    }

    public SequenceFileFramer(final long fragmentSize) {
        this(fragmentSize, DEFAULT_FRAGMENT_SLOP);
    }

    /**
     * Neither value is range-checked here; the fragment builders decide what zero or negative
     * values mean.
     */
    public SequenceFileFramer(final long fragmentSize, final double fragmentSlop) {
        this.fragmentSize = fragmentSize;
        this.fragmentSlop = fragmentSlop;
    }

    @Override
    public long getFragmentSize() {
        return fragmentSize;
    }

    @Override
    public void setFragmentSize(long size) {
        fragmentSize = size;
    }

    @Override
    public double getFragmentSlop() {
        return fragmentSlop;
    }

    @Override
    public void setFragmentSlop(final double slop) {
        fragmentSlop = slop;
    }

    @Override
    public boolean isCompatibleProvider(final ReaderProvider<Tuple, ? , ?> provider) {
        return (provider instanceof SequenceFileReaderProvider);
    }

    @Override
    @InterfaceAudience.Private
    public Class<? extends FragmentInfo> getFragmentInfoClass() {
        return FileFragmentInfo.class;
    }

    /**
     * The provider type is checked on every call, but after the first call the cached list is
     * returned without reading the provider again. Returns null when the provider reports no files
     * at all.
     */
    @Override
    @InterfaceAudience.Private
    public Collection<? extends FragmentInfo> getFragments(final ReaderProvider<Tuple, ? , ?> provider, final RecordReader<ReaderProvider<Tuple, ? , ?>, ? , ?> reader) {
        SequenceFileReaderProvider seqProvider;
        if (provider instanceof SequenceFileReaderProvider) {
            seqProvider = (SequenceFileReaderProvider) provider;
        } else {
            throw new IllegalArgumentException();
        }

        if (hdfsFragments != null)
            return hdfsFragments;
        if (fileFragments != null)
            return fileFragments;

        log.debug("Requested fragment size: {}", fragmentSize);
        log.debug("Requested fragment slop: {}", fragmentSlop);

        // Files are only sorted by scheme here; the chosen builder then re-reads the provider's
        // whole file list, so a single hdfs file sends every file through the block logic.
        ArrayList<HdfsInputFile> hdfsFiles = new ArrayList<HdfsInputFile>();
        ArrayList<HdfsInputFile> fileFiles = new ArrayList<HdfsInputFile>();
        Collection<HdfsInputFile> files = seqProvider.getFileStatus();
        for (HdfsInputFile file : files) {
            String scheme = file.getFileSystem().getScheme();
            if (scheme.equals("hdfs"))
                hdfsFiles.add(file);
            else
                fileFiles.add(file);
        }

        // HDFS takes precedence: the plain-file builder runs only when no file has the hdfs
        // scheme.
        if (!hdfsFiles.isEmpty()) {
            hdfsFragments = new ArrayList<HdfsFragmentInfo>();
            hdfsFragments.addAll(createHdfsFragments(seqProvider, reader));
            return hdfsFragments;
        } else if (!fileFiles.isEmpty()) {
            fileFragments = new ArrayList<FileFragmentInfo>();
            fileFragments.addAll(createFileFragments(seqProvider, reader));
            return fileFragments;
        }

        // no files found
        return hdfsFragments;
    }

    /**
     * Builds fragments per file in one of three ways. A file gets one whole-file fragment when
     * block data is missing or it is compressed, groups of consecutive blocks when the requested
     * size exceeds the block size, and otherwise one fragment per block. The reader argument is
     * not used.
     */
    private Collection<HdfsFragmentInfo> createHdfsFragments(final ReaderProvider<Tuple, ? , ?> provider, final RecordReader<ReaderProvider<Tuple, ? , ?>, ? , ?> reader) {
        ArrayList<HdfsFragmentInfo> theFragments = new ArrayList<HdfsFragmentInfo>();

        SequenceFileReaderProvider<?, ?> rp = (SequenceFileReaderProvider<?, ?>) provider;
        for (HdfsInputFile file : rp.getFileStatus()) {
            long actualBlockSize = file.getBlockSize();
            Collection<BlockInformation> fileBlocksCol = file.getBlocks();

            log.debug("{}: block size: {} total size: {}", file, actualBlockSize, file.getSize());

            if (fileBlocksCol == null || fileBlocksCol.isEmpty() || file.isCompressed()) {
                // Note: we are ignoring compressed files for now because
                // of the added complexity associated with splitting
                // a file that is broken up into discrete compressed chunks

                // No block data then force the fragment size
                // to be the whole file. No alignment required.
                HdfsFragmentInfo frag = new HdfsFragmentInfo(file.getId(), 0, file.getSize(), file.getSize());
                theFragments.add(frag);
                log.debug("{}: new fragment: {}", file, frag);
            } else if (this.fragmentSize > 0 && this.fragmentSize > actualBlockSize) {
                // fragment size requested is larger than the block size:
                // aggregate several blocks into each fragment
                long blocksPerFragment = this.fragmentSize / actualBlockSize;
                // Example: 128 MB blocks and a requested 320 MB give 2 blocks with 64 MB left
                // over; 64/128 = 0.5 meets the default slop of 0.5, so each fragment takes 3
                // blocks.
                long remainder = this.fragmentSize % actualBlockSize;
                if (remainder > 0) {
                    double slopRatio = ((double) remainder / (double) actualBlockSize);
                    // A ratio equal to the slop, as judged by Maths.isEquivalent, also rounds up.
                    if ((slopRatio > this.fragmentSlop) || Maths.isEquivalent(slopRatio, this.fragmentSlop)) {
                        blocksPerFragment = blocksPerFragment + 1;
                    }
                }

                // firstBlock marks the start of the group being collected and is null between
                // groups; lastBlock is the most recent block seen.
                Iterator<BlockInformation> blockIt = fileBlocksCol.iterator();
                BlockInformation firstBlock = null;
                BlockInformation lastBlock = null;
                HdfsFragmentInfo currentFrag;

                int blockCount = 0;
                ArrayList<BlockInformation> blocks = new ArrayList<BlockInformation>();

                while (blockIt.hasNext()) {
                    lastBlock = blockIt.next();
                    if (firstBlock == null) {
                        firstBlock = lastBlock;
                    }

                    blocks.add(lastBlock);
                    blockCount = blockCount + 1;

                    if (blockCount >= blocksPerFragment) {

                        // The length runs from the first block's offset to the end of the last
                        // block, which equals the sum of the block lengths when the blocks are
                        // contiguous.
                        long theLen = lastBlock.getOffset() - firstBlock.getOffset() + lastBlock.getLength();
                        currentFrag = new HdfsFragmentInfo(file.getId(), firstBlock.getOffset(), theLen, file.getSize());
                        currentFrag.setBlocks(blocks);
                        theFragments.add(currentFrag);
                        // Generate a new fragment and reset
                        firstBlock = null;
                        blockCount = 0;
                        blocks.clear();
                        log.debug("{}: new fragment: {}", file, currentFrag);
                    }
                }
                // Remaining blocks form the last fragment
                if (firstBlock != null) {
                    // Blocks left after the last full group become one shorter final fragment; for
                    // example, 7 blocks at 3 per fragment give fragments of 3, 3 and 1 blocks.
                    long theLen = lastBlock.getOffset() - firstBlock.getOffset() + lastBlock.getLength();
                    currentFrag = new HdfsFragmentInfo(file.getId(), firstBlock.getOffset(), theLen, file.getSize());
                    currentFrag.setBlocks(blocks);
                    theFragments.add(currentFrag);

                    log.debug("{}: new fragment: {}", file, currentFrag);
                }
            } else {
                // one fragment per block
                for (BlockInformation bi : fileBlocksCol) {
                    // Reached when the fragment size is non-positive or not larger than the block
                    // size.
                    HdfsFragmentInfo frag = new HdfsFragmentInfo(file.getId(), bi.getOffset(), bi.getLength(), file.getSize());
                    frag.addBlock(bi);
                    theFragments.add(frag);
                    log.debug("{}: new fragment: {}", file, frag);
                }
            }
        }

        return theFragments;
    }


    /**
     * Splits each local file into fragments of roughly fragmentSize bytes, spreads the division
     * remainder across the fragments and aligns each fragment's end to a record boundary through
     * the reader. The reader must be a FileTupleRecordReader; this is asserted only when
     * assertions are enabled.
     */
    @SuppressWarnings("unchecked")
    private Collection<FileFragmentInfo> createFileFragments(final ReaderProvider<Tuple, ? , ?> provider, final RecordReader<ReaderProvider<Tuple, ? , ?>, ? , ?> reader) {
        if (!isCompatibleProvider(provider))
            throw new IllegalArgumentException();

        // The provider must also implement FileStatusProvider; the compatibility check above only
        // tests for SequenceFileReaderProvider.
        FileStatusProvider rp = (FileStatusProvider) provider;
        ArrayList<FileFragmentInfo> theFragments = new ArrayList<FileFragmentInfo>();

        Collection<? extends FileStatus> fileStatus = rp.getFileStatus();

        // Note: unchecked cast should be safe
        assert (reader instanceof FileTupleRecordReader);
        FileTupleRecordReader frReader = (FileTupleRecordReader) reader;

        if (fileStatus != null && !fileStatus.isEmpty()) {

            for (FileStatus theStatus : fileStatus) {
                // Despite the name, this holds the whole file size; local files are not divided
                // into blocks here.
                long actualBlockSize = theStatus.getSize();

                // Gives one whole-file fragment when the file fits in one fragment, size-based
                // splitting is off, or the file is compressed; no record alignment is done in this
                // case.
                if ((actualBlockSize <= this.fragmentSize) || this.fragmentSize <= 0 || theStatus.isCompressed()) {
                    // No block data then force the fragment size
                    // to be the whole file. No alignment required.
                    theFragments.add(new FileFragmentInfo(theStatus.getId(), 0, actualBlockSize, actualBlockSize));
                } else {
                    // numFrags is at least 1 because the file is larger than fragmentSize on this
                    // branch, so the division below is never by zero.
                    long numFrags = actualBlockSize / this.fragmentSize;
                    long remainder = actualBlockSize % this.fragmentSize;

                    long fragRemain = 0;

                    if (remainder > 0) {
                        // Spreads the remainder evenly, at least one byte per fragment. Example: a
                        // 1050-byte file with fragmentSize 100 gives numFrags 10, remainder 50 and
                        // fragRemain 5.
                        fragRemain = Math.max((remainder / numFrags), 1);
                    }

                    long start = 0;
                    long fragSize;
                    long fragLimit = 0;

                    while (start < actualBlockSize) {
                        fragSize = this.fragmentSize;
                        // Each fragment takes up to fragRemain extra bytes until the remainder
                        // runs out; in the example each of the ten fragments gets 105 bytes.
                        if (remainder > 0) {
                            fragLimit = Math.min(remainder, fragRemain);
                            fragSize += fragLimit;
                            remainder -= fragLimit;
                        }

                        long theLen, dataLeft, leftOver, slop;
                        dataLeft = actualBlockSize - start;
                        leftOver = dataLeft - fragSize;
                        // slop is the largest tail, in bytes, that gets folded into this fragment;
                        // with slop 0.5 and fragSize 105 it is 52.
                        slop = (this.fragmentSlop > 0) ? (long) (this.fragmentSlop * fragSize) : 0;

                        // set the length
                        if ((dataLeft >= fragSize) && (leftOver > slop)) {
                            // A full-size fragment is cut only when more than slop bytes would
                            // remain. Otherwise the fragment takes all remaining data: for
                            // example, 140 bytes left with fragSize 105 leaves 35, which is at
                            // most 52, so one 140-byte fragment results.
                            theLen = fragSize;
                        } else {
                            theLen = dataLeft;
                        }

                        // The reader may lengthen or shorten the fragment so it ends on a record
                        // boundary; the aligned length decides where the next fragment starts.
                        try {
                            theLen = frReader.getAlignedFragmentLength(theStatus.getId(), start, theLen, actualBlockSize, provider);
                        } catch (IOException ex) {
                            log.warn("Unable to ensure file fragment ends on a record boundary: {}", ex.getMessage());
                            // Leave the fragment length as is.
                        }

                        FileFragmentInfo theFragment = new FileFragmentInfo(theStatus.getId(), start, theLen, actualBlockSize);

                        theFragments.add(theFragment);

                        // Advancing by the aligned length places each fragment directly after the
                        // previous one.
                        start += theLen;
                    }
                }
            }
        }
        return theFragments;
    }

}
