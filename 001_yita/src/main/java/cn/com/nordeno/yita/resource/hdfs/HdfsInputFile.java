package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.YITA;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;

/**
 * 表示现有输入路径的文件系统信息的结构.
 */
public final class HdfsInputFile extends HdfsFile {

  final BlockInformation[] blockInfos;

  HdfsInputFile(FileStatus status, Configuration conf, int fileId)
      throws IOException {
    super(status, conf, fileId);
    BlockLocation[] blocks = null;
    // A LocatedFileStatus already carries its block locations. Only other statuses cause a file
    // system query, covering bytes 0 to the file size.
    if (status instanceof LocatedFileStatus)
      blocks = ((LocatedFileStatus) status).getBlockLocations();
    else
      blocks = getFileSystem().getFileBlockLocations(getStatus(), 0, getSize());
    if (blocks == null) {
      // The block information is not available.
      log.warn("{}: unable to determine block information", this);
      // An empty array instead of null keeps blockInfos non-null, so the framer treats this file
      // as one whole-file fragment.
      blockInfos = new BlockInformation[0];
    } else {
      blockInfos = new BlockInformation[blocks.length];
      for (int i = 0; i < blocks.length; i += 1)
        blockInfos[i] = new BlockInformation(blocks[i]);
    }
  }

  /**
   * Opens a stream to the file with the buffer size computed by
   * {@link #bufferSizeFor(int)}.
   */
  FSDataInputStream openStream(int buffSize) throws IOException {
    return getFileSystem().open(getPath(), bufferSizeFor(buffSize));
  }

  /**
   * Computes the buffer size to use: this file's buffer size if positive,
   * otherwise the desired buffer size if positive, otherwise the configured
   * default buffer size.
   * 
   * @return the computed buffer size in bytes.
   */
  private int bufferSizeFor(int buffSize) throws IOException {
    // This file's own size comes first, then the caller's, then the configuration's. Example: with
    // bufferSize -1 and buffSize 0, the configured value is used, which is 4096 if the key is
    // absent. Only positive values count, so 0 means unset at each level.
    return bufferSize > 0 ? bufferSize : (buffSize > 0 ? buffSize
        : getDefaultBufferSize());
  }

  /**
   * The block size in bytes of this file as reported by its file status.
   */
  public long getBlockSize() {
    return getStatus().getBlockSize();
  }

  /**
   * The read-only collection of blocks that comprise this file. Instead of
   * this method, #getHostIds and its variants may be easier to use.
   */
  public Collection<BlockInformation> getBlocks() {
    // A read-only view over blockInfos rather than a copy. The iterator's remove throws
    // UnsupportedOperationException.
    return new AbstractCollection<BlockInformation>() {
      @Override
      public Iterator<BlockInformation> iterator() {
        return new Iterator<BlockInformation>() {
          int index = 0;

          @Override
          public boolean hasNext() {
            return (blockInfos != null && index < blockInfos.length);
          }

          public BlockInformation nextBlock() {
            if (!hasNext())
              throw new NoSuchElementException();
            return blockInfos[index++];
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }

          @Override
          public BlockInformation next() {
            return nextBlock();
          }
        };
      }

      @Override
      public int size() {
        return blockInfos != null ? blockInfos.length : 0;
      }
    };
  }

  /**
   * The collection of blocks that lie entirely within the range given by
   * (offset, len).
   */
  public Collection<BlockInformation> getBlocks(long offset, long len) {
    // Every call scans all blocks and builds a new list.
    ArrayList<BlockInformation> rc = new ArrayList<BlockInformation>();
    for (BlockInformation bi : blockInfos)
      if (bi.isWithin(offset, len))
        rc.add(bi);
    return rc;
  }

  /**
   * Returns the host IDs for this file. This is the unique collection of
   * YITA cluster IDs for the hosts that hold some or all of the data in this
   * file.
   * 
   * @return The collection of host IDs that contain some or all
   *         of this file's data.
   */
  public Collection<Integer> getHostIds() {
    return BlockInformation.hostIdsOf(getBlocks());
  }

  /**
   * Returns the unique host IDs for this file restricted to the blocks that
   * lie entirely within the byte range (offset, len). If these blocks span
   * multiple hosts, then more than one host ID will be returned.
   * 
   * @return The collection of host IDs that contain the blocks within this
   *         byte range.
   */
  public Collection<Integer> getHostIds(long offset, long len) {
    return BlockInformation.hostIdsOf(getBlocks(offset, len));
  }

  /**
   * Returns the file's potential hosts for IO as a collection of host names.
   * This collection will contain the union of the canonical host names of the
   * YITA slaves that hold the blocks of this file.
   * 
   * @return a unique collection of the host names in no particular order.
   */
  public Collection<String> getHostNames() {
    return BlockInformation.hostNamesOf(getBlocks());
  }

  /**
   * Returns the host names for this file for the blocks that lie entirely
   * within the specified byte range.
   * 
   * @return A collection of host names in no particular order. Each host
   *         will appear only once.
   */
  public Collection<String> getHostNames(long offset, long len) {
    return BlockInformation.hostNamesOf(getBlocks(offset, len));
  }

  /**
   * Returns what the file system considers the host names that contain the
   * data for this file. These names are as returned by the block locations
   * of the file system and are not mapped.
   */
  public Collection<String> getRawHostNames() {
    return BlockInformation.rawHostNamesOf(getBlocks());
  }

  /**
   * Returns what the file system considers the host names that contain the
   * data for the blocks lying within the range represented by (offset, len).
   * The names are as returned by the block locations of the file system and
   * are not mapped.
   */
  public Collection<String> getRawHostNames(long offset, long len) {
    return BlockInformation.rawHostNamesOf(getBlocks(offset, len));
  }

  /**
   * An immutable structure containing the I/O location information for a
   * single block of an APACHE file.
   * 
   * @see HdfsInputFile#getBlocks
   * @see HdfsInputFile#getBlocks(long,long)
   * @see HdfsInputFile#getBlockSize
   */
  public static final class BlockInformation {
    final BlockLocation location;
    final HashSet<String> rawHostNameSet = new HashSet<String>();
    final HashSet<String> hostNameSet = new HashSet<String>();
    final HashSet<Integer> hostIdSet = new HashSet<Integer>();

    BlockInformation(BlockLocation location) throws IOException {
      if (location == null)
        throw new NullPointerException();
      this.location = location;
      YITA mgr = YITA.getInstance();
      // Each raw host name is kept as given. Every slave ID it maps to adds that ID and that
      // slave's canonical host name, so the sets are unions over all of the block's hosts.
      for (String hn : location.getHosts()) {
        rawHostNameSet.add(hn);
        Collection<Integer> ids = mgr.getSlaveIDs(hn);
        for (Integer id : ids)
          hostNameSet.add(mgr.getSlaveHost(id).getCanonicalHostName());
        hostIdSet.addAll(ids);
      }
    }

    /**
     * Returns the collection of host name(s) for this block in no particular
     * order. See {@link HdfsInputFile#getHostNames} for a detailed discussion
     * of this data.
     */
    public Collection<String> getHostNames() {
      return Collections.unmodifiableCollection(hostNameSet);
    }

    /**
     * Union of the blocks' mapped host names. A null or empty input gives an empty set, never
     * null, and the raw-name and ID variants below behave the same way.
     */
    static Collection<String> hostNamesOf(
        Collection<BlockInformation> blockInfos) {
      HashSet<String> hosts = new HashSet<String>();
      if (blockInfos != null && !blockInfos.isEmpty())
        for (BlockInformation bi : blockInfos)
          for (String host : bi.hostNameSet)
            hosts.add(host);
      return hosts;
    }

    /**
     * Returns the collection of host name(s) for this block in no particular
     * order as they were returned from {@code FileSystem} implementation.
     * See {@link HdfsInputFile#getRawHostNames} for a detailed discussion
     * of this data.
     */
    public Collection<String> getRawHostNames() {
      return Collections.unmodifiableCollection(rawHostNameSet);
    }

    static Collection<String> rawHostNamesOf(
        Collection<BlockInformation> blockInfos) {
      HashSet<String> hosts = new HashSet<String>();
      if (blockInfos != null && !blockInfos.isEmpty())
        for (BlockInformation bi : blockInfos)
          for (String host : bi.rawHostNameSet)
            hosts.add(host);
      return hosts;
    }

    /**
     * Get the collection of host id(s) for this block in no particular
     * order (but unique - the ids are for unique hosts). See {@link
     * HdfsInputFile#getHostIds} for a detailed discussion of this data.
     */
    public Collection<Integer> getHostIds() {
      return Collections.unmodifiableCollection(hostIdSet);
    }

    static Collection<Integer> hostIdsOf(
        Collection<BlockInformation> blockInfos) {
      HashSet<Integer> hosts = new HashSet<Integer>();
      if (blockInfos != null && !blockInfos.isEmpty())
        for (BlockInformation bi : blockInfos)
          for (Integer host : bi.hostIdSet)
            hosts.add(host);
      return hosts;
    }

    /**
     * Only blocks lying entirely inside [offset, offset + len) qualify, and a block that only
     * partly overlaps is excluded. Example: a block at offset 128 with length 128 is within (0,
     * 256) but not within (0, 200).
     */
    public boolean isWithin(long offset, long len) {
      long lo = getOffset();
      long hi = lo + getLength();
      return (offset <= lo && hi <= (offset + len));
    }

    public long getOffset() {
      return location.getOffset();
    }

    public long getLength() {
      return location.getLength();
    }
  }
}
