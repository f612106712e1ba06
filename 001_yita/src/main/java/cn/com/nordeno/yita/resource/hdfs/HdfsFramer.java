package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.Regulable;
import cn.com.nordeno.yita.resource.bytes.ByteFramer;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.hdfs.HdfsInputFile.BlockInformation;
import cn.com.nordeno.yita.util.Maths;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A framer is responsible for creating fragments describing the data set
 * that should be read/written. This implementation of the generic framer
 * expects I/O over a collection of resources, which are assumed to be
 * byte sequences. The details of the framing depend on the fragment size
 * and slop specified.
 * 
 * @see Framer
 */
@InterfaceAudience.Public
public class HdfsFramer implements Regulable, ByteFramer {

  /**
   * The default fragment size used if nothing else is specified.
   */
  public static final long DEFAULT_FRAGMENT_SIZE = -1L;

  public static final double DEFAULT_FRAGMENT_SLOP = 0.5;

  static final Logger log = LoggerFactory.getLogger(HdfsFramer.class);

  long fragmentSize;
  double fragmentSlop;
  ArrayList<HdfsFragmentInfo> fragments;

  public HdfsFramer() {
    this(DEFAULT_FRAGMENT_SIZE, DEFAULT_FRAGMENT_SLOP);
  }

  public HdfsFramer(long size) {
    this(size, DEFAULT_FRAGMENT_SLOP);
  }

  /**
   * Size and slop are not checked here. A non-positive size selects one fragment per block.
   */
  public HdfsFramer(long size, double slop) {
    fragmentSize = size;
    fragmentSlop = slop;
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
  public void setFragmentSlop(double slop) {
    fragmentSlop = slop;
  }

  /**
   * Create a collection of input fragments each representing some range of
   * bytes in the files of the given provider. The fragments are computed once
   * and then reused. This implementation creates fragments according to the
   * 'fragmentSize' and 'fragmentSlop' values currently in effect:
   * <ul>
   * <li>For an input file without known blocks, one fragment representing the
   * entire file is generated.</li>
   * <li>If the fragment size is not positive or not greater than the block
   * size, a fragment is generated for each block.</li>
   * <li>Otherwise consecutive blocks are combined into fragments. The number
   * of blocks per fragment is 'fragmentSize' divided by the block size, plus
   * one if the remainder is at least a 'fragmentSlop' proportion of the block
   * size. Remaining blocks form one last fragment. No block will ever appear
   * in more than one fragment.</li>
   * </ul>
   */
  @InterfaceAudience.Private
  @Override
  @SuppressWarnings("unchecked")
  public Collection<? extends FragmentInfo> getFragments(
      ReaderProvider<ByteBuffer, ?, ?> provider,
      RecordReader<ReaderProvider<ByteBuffer, ?, ?>, ?, ?> reader) {
    // The provider check runs before the cache check, so a wrong provider is rejected even after
    // fragments exist. Once built, the same list is returned on every later call, whatever the
    // provider or the current size and slop.
    if (!(provider instanceof HdfsReaderProvider))
      throw new IllegalArgumentException();
    else if (fragments != null)
      return fragments;
    fragments = new ArrayList<HdfsFragmentInfo>();
    HdfsReaderProvider hrp = (HdfsReaderProvider) provider;
    log.debug("Requested fragment size: {}", fragmentSize);
    log.debug("Requested fragment slop: {}", fragmentSlop);
    for (HdfsInputFile file : (Collection<HdfsInputFile>) hrp.getFileStatus()) {
      long blockSize = file.getBlockSize();
      Collection<BlockInformation> blocks = file.getBlocks();
      log.debug("{}: block size: {} total size: {}", file, blockSize,
          file.getSize());
      // The whole-file fragment starts at 0, has the file's length and holds no blocks, and so no
      // host IDs.
      if (blocks == null || blocks.isEmpty()) {
        // There are no blocks known for this file so we consider the entire
        // file as one fragment.
        HdfsFragmentInfo fragment =
            new HdfsFragmentInfo(file.getId(), 0L, file.getSize(), file.getSize());
        fragments.add(fragment);
        log.debug("{}: new fragment: {}", file, fragment);
        continue;
      } else if (0L < fragmentSize && fragmentSize > blockSize) {
        // MULTIPLE BLOCKS CASE
        // We have more than one block per fragment, possibly more than one
        // fragment per file.
        long blocksPerFragment = fragmentSize / blockSize;
        long mod = fragmentSize % blockSize;
        if (mod > 0) {
          double factor = (double) mod / blockSize;
          // isEquivalent lets a factor that differs from the slop only by rounding still count as
          // reaching it.
          if (factor > fragmentSlop || Maths.isEquivalent(factor, fragmentSlop))
            blocksPerFragment += 1L;
        }
        HdfsFragmentInfo fragment = null;
        BlockInformation firstBlock = null;
        BlockInformation lastBlock = null;
        int blocksInFragment = 0;
        ArrayList<BlockInformation> fragmentBlocks = new ArrayList<BlockInformation>();
        for (Iterator<BlockInformation> iter = blocks.iterator(); iter.hasNext();) {
          lastBlock = iter.next();
          if (firstBlock == null)
            firstBlock = lastBlock;
          fragmentBlocks.add(lastBlock);
          blocksInFragment += 1;
          if (blocksInFragment >= blocksPerFragment) {
            // We have enough blocks to fill a fragment.
            long offset = firstBlock.getOffset();
            // The fragment spans from the start of its first block to the end of its last,
            // assuming blocks come in ascending offset order. Example: three blocks of 128 at
            // offsets 0, 128 and 256 give offset 0 and length 384.
            long len = lastBlock.getOffset() - offset + lastBlock.getLength();
            fragment = new HdfsFragmentInfo(file.getId(), offset, len,
                file.getSize());
            fragment.setBlocks(fragmentBlocks);
            fragments.add(fragment);
            firstBlock = null;
            blocksInFragment = 0;
            // The fragment keeps the list, so the next one gets a new list.
            fragmentBlocks = new ArrayList<BlockInformation>();
            log.debug("{}: new fragment: {}", file, fragment);
          }
        } // of for every block
        // Blocks left over after the last full fragment, such as 1 of 7 blocks at 3 per fragment,
        // form one shorter fragment.
        if (firstBlock != null) {
          // We have a "left over" partial fragment.
          long offset = firstBlock.getOffset();
          long len = lastBlock.getOffset() - offset + lastBlock.getLength();
          fragment = new HdfsFragmentInfo(file.getId(), offset, len,
              file.getSize());
          fragment.setBlocks(fragmentBlocks);
          fragments.add(fragment);
          log.debug("{}: new fragment: {}", file, fragment);
        }
      } else {
        // SINGLE BLOCKS CASE
        // Each block is by itself a fragment (the fragment size is not
        // positive or not greater than the block size).
        for (BlockInformation bi : blocks) {
          HdfsFragmentInfo fragment = new HdfsFragmentInfo(file.getId(),
              bi.getOffset(), bi.getLength(), file.getSize());
          fragment.addBlock(bi);
          fragments.add(fragment);
          log.debug("{}: new fragment: {}", file, fragment);
        }
      }
    } // of for every file in the collection
    return fragments;
  }

  @Override
  public boolean isCompatibleProvider(ReaderProvider<ByteBuffer, ?, ?> provider) {
    return (provider instanceof HdfsReaderProvider);
  }

  @InterfaceAudience.Private
  @Override
  public Class<? extends FragmentInfo> getFragmentInfoClass() {
    return FileFragmentInfo.class;
  }
}
