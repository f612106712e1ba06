/*
 * Spreads spill files over one or more local directories and tracks them by partition ID and file
 * name. A single process-wide instance is built from configuration by getSingleton. Each new file
 * goes to the next directory in round-robin order and belongs to a PartitionStructure, which holds
 * FileStructure objects. A file must be created with createNewFile before raw bytes or key/value
 * records can be appended, and record appends are completed by flushing the file's
 * WriterAggregator in appendKVs or finishKVAppend. The static close, also run by a shutdown hook,
 * closes every partition, removes the directories this instance created and clears the singleton.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.bin.NetworkUtils;
import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.io.SerializedInputStream;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;
import cn.com.nordeno.yita.util.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class LocalSpillsFS {
  private static final Logger LOG = LoggerFactory.getLogger(LocalSpillsFS.class);

  /**
   * Configuration keys. The path key may have several values, one per drive directory; when unset,
   * the block size defaults to 0 and the buffer size to 1024 bytes.
   */
  private static String PATH_CONF_KEY = "spill.local.path";
  private static String BLOCK_SIZE_CONF_KEY = "spill.local.block.size";
  private static String BUFFER_SIZE_CONF_KEY = "spill.local.buffer.size";

  /**
   * Guarded by the class monitor in getSingleton and close. Close resets it to null, so a later
   * getSingleton builds a fresh instance.
   */
  private static volatile LocalSpillsFS instance = null;
  /**
   * Maps a partition ID to its structure; the map is concurrent so lookups and creation from
   * several threads need no extra locking.
   */
  private final Map<String, PartitionStructure> partitions;

  private final Path[] drives;

  /**
   * Parallel to drives and true only for directories this instance created, so close deletes those
   * and leaves pre-existing ones alone.
   */
  private final boolean[] createdDrives;
  private final int blockSize;
  private final int bufferSize;

  /**
   * Index of the drive the next file goes to; nextDrive wraps it back to 0.
   */
  private AtomicInteger nextDriveIndex = new AtomicInteger();

  /**
   * Set by close and checked by the shutdown hook, so an instance that is already closed is not
   * closed again.
   */
  private volatile boolean closed = false;

  /**
   * The shutdown hook registered by this instance; close() removes it again.
   */
  private final Thread shutdownHook;

  /**
   * Chooses the flags passed to PartitionStructure.createFile: NIDX uses no index, SORTED_IDX uses
   * an index without natural sort, and NSORTED_IDX uses an index with natural sort enabled.
   */
  public enum FileType {
    /**
     * non-indexed
     */
    NIDX,
    SORTED_IDX,
    NSORTED_IDX;
  }

  private LocalSpillsFS(Configuration config) throws IOException {
    this.partitions = new ConcurrentHashMap<String, PartitionStructure>();

    // Each value of the path key becomes one drive, in configuration order.
    List<Value> values = config.getValues(PATH_CONF_KEY);
    String[] ss = new String[values.size()];
    for (int i = 0; i < values.size(); ++i) {
      ss[i] = values.get(i).get();
    }
    this.drives = new Path[ss.length];
    this.createdDrives = new boolean[ss.length];

    for (int i = 0; i < ss.length; ++i) {
      Path path = this.drives[i] = Paths.get(ss[i]);
      // A missing directory is created together with its parents and flagged, so close removes it
      // again.
      if (Files.notExists(path)) {
        Files.createDirectories(path);
        this.createdDrives[i] = true;
        LOG.info("create temporal directory {}", path);
      }
      LOG.info("Adding local drive {}", path);
    }

    this.blockSize = config.getInt(BLOCK_SIZE_CONF_KEY, 0);
    this.bufferSize = config.getInt(BUFFER_SIZE_CONF_KEY, 1024 /* one KB*/);
    LOG.info("{} = {}", PATH_CONF_KEY, this.drives);
    LOG.info("{} = {}", BLOCK_SIZE_CONF_KEY, this.blockSize);
    LOG.info("Creating a shutdown hook to force the remove of the temporal files/directories of the fs.");

    // The hook calls the static close, which acts on the current singleton; the closed check skips
    // it when close has already run.
    this.shutdownHook = new Thread() {
      @Override
      public void run() {
        if (!closed) {
          try {
            close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    };
    Runtime.getRuntime().addShutdownHook(this.shutdownHook);
  }

  /**
   * @return The singleton instance of the local multiple drives spilling mechanism
   */
  public static LocalSpillsFS getSingleton() {
    return getSingleton(null);
  }

  /**
   * Builds the instance on the first call, taking configuration from YITA when conf is null; once
   * an instance exists, conf is ignored. If construction throws, the error is printed, null is
   * returned and instance stays null, so the next call tries again.
   */
  public static synchronized LocalSpillsFS getSingleton(Configuration conf) {
    if (instance == null) {
      LOG.debug("Multiple Local Drives: initializing...");
      LocalSpillsFS fs = null;
      try {
        conf = conf == null ? YITA.getInstance().getConfig() : conf;
        instance = fs = new LocalSpillsFS(conf);
      } catch (Exception e) {
        e.printStackTrace();
      }
      LOG.debug("Multiple Local Drives: initialization complete");
      return fs;
    }
    return instance;
  }

  public static void close() {
    // Uses the same monitor as getSingleton, so an instance cannot be built while another is being
    // torn down.
    synchronized (LocalSpillsFS.class) {
      LocalSpillsFS fs = instance;
      if (fs == null) {
        return;
      }
      if (!fs.closed) {
        LOG.info("Deleting the spilling fs' file and directories");
        // Partitions are closed first because Files.delete on a drive directory fails while it
        // still holds partition directories. A failure is logged and the loop continues with the
        // next partition.
        for (PartitionStructure structure : fs.partitions.values()) {
          try {
            structure.close();
          } catch (IOException e) {
            LOG.error("Error deleting partition structure {}", structure);
            e.printStackTrace();
          }
        }
        for (int i = 0; i < fs.drives.length; ++i) {
          if (fs.createdDrives[i]) {
            try {
              Files.delete(fs.drives[i]);
              LOG.info("Deleting temporal drive folder {}", fs.drives[i]);
            } catch (IOException e) {
              LOG.error("Error deleting temporal drive folder {}", fs.drives[i]);
              e.printStackTrace();
            }
          }
        }
        // Marked closed before the hook is removed. Removal throws IllegalStateException when
        // called from the running hook during JVM shutdown, and that exception is ignored.
        fs.closed = true;
        try {
          Runtime.getRuntime().removeShutdownHook(fs.shutdownHook);
        } catch (IllegalStateException e) {
          // the JVM is already shutting down and the hook is running
        }
        // Cleared only on a real close, which lets getSingleton create a new instance afterwards.
        instance = null;
      }

    }
  }

  /**
   * With create false, returns null for an unknown ID. The plain get skips computeIfAbsent on the
   * common path, and computeIfAbsent makes concurrent creators of one ID share a single structure.
   */
  private PartitionStructure getOrCreatePartition(String partitionID, boolean create) {
    PartitionStructure structure = this.partitions.get(partitionID);
    if (create) {
      if (structure == null) {
        structure = this.partitions.computeIfAbsent(partitionID, id -> new PartitionStructure(id));
      }
    }
    return structure;
  }

  private PartitionStructure getPartition(String partitionID) {
    return getOrCreatePartition(partitionID, false);
  }

  /**
   * Round robin over drives: with three drives, successive calls return drive 0, 1, 2, 0 and so
   * on. Synchronized because the check-and-reset and the increment are separate atomic steps.
   */
  private synchronized Path nextDrive() {
    if (this.nextDriveIndex.get() >= this.drives.length)
      this.nextDriveIndex.set(0);
    return this.drives[this.nextDriveIndex.getAndIncrement()];
  }

  public boolean createNewFile(String partitionID, String fileName) {
    return createNewFile(partitionID, fileName, FileType.NIDX);
  }

  /**
   * Picks the drive before knowing whether the name is free, so a rejected call still advances the
   * round robin. Overwrite is always false here, so an existing name makes the call return false
   * and leaves that file untouched.
   */
  public boolean createNewFile(String partitionID, String fileName, FileType type) {
    boolean result = false;
    PartitionStructure structure = getOrCreatePartition(partitionID, true);
    Path drive = nextDrive();
    switch (type) {
      case NIDX:
        result = structure.createFile(drive, fileName, false, false, this.bufferSize, this.blockSize, false);
        break;
      case SORTED_IDX:
        result = structure.createFile(drive, fileName, true, false, this.bufferSize, this.blockSize, false);
        break;
      case NSORTED_IDX:
        result = structure.createFile(drive, fileName, true, true, this.bufferSize, this.blockSize, false);
        break;
    }
    return result;
  }

  /**
   * Returns a live view of the partition map's keys, not a snapshot.
   */
  public Set<String> listPartitions() {
    return this.partitions.keySet();
  }

  /**
   * Returns null for an unknown partition, whereas getNumFiles returns 0.
   */
  public Set<String> listFiles(String partitionID) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null) {
      return null;
    } else {
      return structure.getFiles();
    }
  }

  /**
   * Returns -1 for an unknown partition.
   */
  public int getNumBlocks(String partitionID, String fileName) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null) {
      return -1;
    } else {
      return structure.getNumBlocks(fileName);
    }
  }

  public Path[] getDrives() {
    return this.drives;
  }

  public int getBlockSize() {
    return this.blockSize;
  }

  public int getBufferSize() {
    return this.bufferSize;
  }

  /**
   * Returns null when the partition or file is unknown; otherwise returns the output stream of the
   * file's first block.
   */
  public OutputStream appendRaw(String partitionID, String fileName) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null || (structure != null && !structure.hasFile(fileName))) {
      return null;
    }
    return structure.appendRaw(fileName);
  }

  public InputStream openRaw(String partitionID, String fileName) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null || (structure != null && !structure.hasFile(fileName))) {
      return null;
    }
    return structure.openRaw(fileName);
  }

  /**
   * Returns -1 when the partition or file is unknown.
   */
  public long size(String partitionID, String fileName) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null || (structure != null && !structure.hasFile(fileName))) {
      return -1;
    }
    return structure.size(fileName);
  }

  public int getNumFiles(String partitionID) {
    PartitionStructure structure = getPartition(partitionID);
    return structure == null ? 0 : structure.getNumFiles();
  }

  /**
   * Unpacks a byte array of serialized records, each a header (marker) followed by a key and a
   * value, and feeds them to the file's aggregator. Returns the number of records read, including
   * any the aggregator rejected.
   */
  public int appendKVs(String partitionID, String fileName, SerializationCache serializationCache, byte[] binData) throws IOException {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null || (structure != null && !structure.hasFile(fileName))) {
      LOG.error("The requested file {} doesn't exists in the partition {}", fileName, partitionID);
      throw new IOException("The requested file " + fileName + " doesn't exists in the partition " + partitionID);
    }

    WriterAggregator aggregator = structure.appendKVs(fileName);
    boolean naturalSort = aggregator.fileStructure.status.naturalSort;
    // Header buffer reused across records and grown only when a header is larger than 12 bytes.
    byte[] marker = new byte[12];
    ByteBufferInputStream bis = new ByteBufferInputStream(binData);
    SerializedInputStream sis = new SerializedInputStream(bis, serializationCache);
    Route route = new Route();
    // The stream reads from this buffer, so its position tracks progress through binData, and the
    // loop ends when all bytes are consumed.
    ByteBuffer buffer = bis.getByteBuffer();
    int numKVs = 0;
    long numBytes = 0;
    while (buffer.hasRemaining()) {
      // Reads the header's 4-byte size field. The rest of the header is read into marker after
      // offset 4, and readKVHeader then decodes the route with the key and value serialization
      // IDs.
      int markerSize = NetworkUtils.readKVHeaderSize(sis);
      if (markerSize > marker.length) marker = new byte[markerSize];
      sis.readFully(marker, 4 /* we already read the bytes related to the marker size*/, markerSize - 4);
      NetworkUtils.readKVHeader(marker, 0, markerSize, route);

      numBytes += aggregateSerializedKV(serializationCache, route, marker, sis, buffer, aggregator, naturalSort);
      numKVs++;
    }
    // Records the aggregator still holds after the last one are written here, so one call leaves
    // nothing pending.
    if (!aggregator.empty()) {
      LOG.info("Flushing the aggregator, since there aren't more KVs left to aggregate!");
      aggregator.flush();
    }
    LOG.debug("numKVs: " + numKVs + ", numBytes: " + numBytes);
    return numKVs;
  }

  /**
   * Returns the size the aggregator reports for the record.
   */
  private final <K, V> int aggregateSerializedKV(SerializationCache cache,
                                                 Route route,
                                                 byte[] serializedMarker,
                                                 SerializedInputStream sis,
                                                 ByteBuffer buffer,
                                                 WriterAggregator aggregator, boolean sortKeys) throws IOException {
    Serialization keySerialization = cache.getSerialization(route.keyID);
    Serialization valueSerialization = cache.getSerialization(route.valueID);

    // Reads the key's bytes, which advances the buffer past them.
    byte[] rawKey = SerializationSizes.getRawBytes(keySerialization, cache, sis);
    Object deserializeKey = null;
    // The key is turned into an object only for natural sort; otherwise null is passed to the
    // aggregator as the key object.
    if (sortKeys) {
      // rewind so the key can be read again as an object
      buffer.position(buffer.position() - rawKey.length);
      deserializeKey = keySerialization.deserialize(sis);
      System.out.println("The key: " + deserializeKey);
    }
    byte[] rawValue = SerializationSizes.getRawBytes(valueSerialization, cache, sis);
    return aggregator.aggregateKV(deserializeKey, rawKey, rawValue, serializedMarker);
  }

  /**
   * Throws IOException for an unknown partition or file. Serialization and buffering are delegated
   * to the file structure, together with the configured buffer size.
   */
  public <K, V> int appendKV(String partitionID, String fileName, SerializationCache serializationCache, K key, V value) throws IOException {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null || (structure != null && !structure.hasFile(fileName))) {
      LOG.error("The requested file {} doesn't exists in the partition {}", fileName, partitionID);
      throw new IOException("The requested file " + fileName + " doesn't exists in the partition " + partitionID);
    }
    return structure.appendKV(fileName, serializationCache, this.bufferSize, key, value);
  }


  /**
   * Writes out whatever the file's writer aggregator still holds; nothing happens when it is
   * empty.
   */
  public void finishKVAppend(String partitionID, String fileName) throws IOException {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null || (structure != null && !structure.hasFile(fileName))) {
      LOG.error("The requested file {} doesn't exists in the partition {}", fileName, partitionID);
      throw new IOException("The requested file " + fileName + " doesn't exists in the partition " + partitionID);
    }
    WriterAggregator aggregator = structure.appendKVs(fileName);
    if (!aggregator.empty()) {
      LOG.info("Flushing the aggregator, since there aren't more KVs left to aggregate!");
      aggregator.flush();
    }
  }

  /**
   * Throws IOException for an unknown partition or file, rather than returning null as the raw
   * accessors do.
   */
  public <K, V> KeyValueIterator<K, ?> openKVs(String partitionID, String fileName) throws IOException {
    PartitionStructure structure = getPartition(partitionID);
    if (structure == null || (structure != null && !structure.hasFile(fileName))) {
      LOG.error("The requested file {} doesn't exists in the partition {}", fileName, partitionID);
      throw new IOException("The requested file " + fileName + " doesn't exists in the partition " + partitionID);
    }
    return structure.openKVs(fileName);
  }


  public boolean exists(String partitionID, String fileName) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure != null) return structure.hasFile(fileName);
    return false;
  }

  public FileStructure.FileStatus getFileStatus(String partitionID, String fileName) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure != null && structure.hasFile(fileName)) {
      return structure.getFileStatus(fileName);
    }
    return null;
  }

  /**
   * Unknown partitions or files are ignored, and an IOException raised while closing is printed
   * rather than thrown.
   */
  public void delete(String partitionID, String fileName) {
    PartitionStructure structure = getPartition(partitionID);
    if (structure != null && structure.hasFile(fileName)) {
      try {
        structure.delete(fileName);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
