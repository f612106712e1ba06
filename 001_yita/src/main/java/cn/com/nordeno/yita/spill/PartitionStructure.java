/*
 * Holds the files of one partition, keyed by file name. Each file is a FileStructure placed in a
 * directory named after the partition, on the drive chosen when the file is created. Files of one
 * partition can land on different drives, so every partition directory this object creates is
 * remembered, and close deletes them after all files are closed. Apart from createFile and
 * hasFile, the per-file methods look the name up without checking it, so callers test hasFile
 * first; an unknown name leads to a NullPointerException.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class PartitionStructure {

  private static final Logger LOG = LoggerFactory.getLogger(PartitionStructure.class);

  private final String partitionID;
  private final Map<String, FileStructure> files;

  private final List<Path> createdDirs;

  protected PartitionStructure(String partitionID) {
    this.files = new ConcurrentHashMap<String, FileStructure>();
    this.createdDirs = new ArrayList<Path>();
    this.partitionID = partitionID;
  }

  protected Set<String> getFiles() {
    return this.files.keySet();
  }

  /**
   * Returns false in four cases: the name exists and overwrite is false; a directory or the
   * FileStructure cannot be created; closing the replaced file fails; or the new structure reports
   * that it does not exist.
   */
  protected boolean createFile(Path drive, String fileName, boolean useIdx, boolean naturalSort, int bufferSize, int blockSize, boolean overwrite) {
    if (overwrite || !this.files.containsKey(fileName)) {
      // The partition directory on this drive: drive d and partition p1 give d/p1. It is created
      // only if missing, and then recorded for deletion.
      final Path path = drive.resolve(this.partitionID);
      if (Files.notExists(path)) {
        try {
          this.createdDirs.add(Files.createDirectory(path));
          LOG.info("create temporal directory {}", path);
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
      final FileStructure previous = this.files.get(fileName);
      if (previous != null) {
        try {
          previous.close();
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
        this.files.remove(fileName);
      }
      FileStructure structure = null;
      try {
        structure = new FileStructure(path, fileName, bufferSize, blockSize, useIdx, naturalSort);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
      if (structure.exists()) {
        this.files.put(fileName, structure);
        return true;
      }
    }
    return false;
  }

  protected boolean hasFile(String fileName) {
    return this.files.containsKey(fileName);
  }

  /**
   * Files are closed before directories are removed, because Files.delete throws on a non-empty
   * directory. Any exception stops the loop and propagates.
   */
  protected void close() throws IOException {
    for (FileStructure structure : this.files.values()) {
      structure.close();
    }
    for (Path path : this.createdDirs) {
      Files.delete(path);
    }
  }

  /**
   * Raw access only ever uses block 0 of the file.
   */
  protected OutputStream appendRaw(String fileName) {
    final FileStructure file = this.files.get(fileName);
    final FileBlockStructure block = file.getBlock(0);
    final OutputStream outputStream = block.getOutputStream(false);
    if (outputStream != null) {
      return outputStream;
    }
    return null;
  }

  protected InputStream openRaw(String fileName) {
    final FileStructure file = this.files.get(fileName);
    final FileBlockStructure block = file.getBlock(0);
    final InputStream inputStream = block.getInputStream();
    if (inputStream != null) {
      return inputStream;
    }
    return null;
  }

  protected long size(String fileName) {
    return this.files.get(fileName).size();
  }

  /**
   * Like the other lookups here, this assumes the caller has already confirmed the file with
   * hasFile.
   */
  protected int getNumBlocks(String fileName) {
    return this.files.get(fileName).getNumBlocks();
  }

  protected int getNumFiles() {
    return this.files.size();
  }

  protected WriterAggregator appendKVs(String fileName) {
    final FileStructure file = this.files.get(fileName);
    return file.getWriterAggregator();
  }

  protected <K, V> int appendKV(String fileName, SerializationCache serializationCache, int buffersize, K key, V value) throws IOException {
    final FileStructure file = this.files.get(fileName);
    return file.appendKV(serializationCache, buffersize, key, value);
  }

  protected <K, V> KeyValueIterator<K, ?> openKVs(String fileName) {
    FileStructure file = files.get(fileName);
    return file.getKVIterator();
  }

  protected FileStructure.FileStatus getFileStatus(String fileName) {
    return files.get(fileName).getFileStatus();
  }

  /**
   * The file is closed before its entry is removed, so a failed close leaves it registered.
   */
  protected void delete(String filename) throws IOException {
    FileStructure structure = files.get(filename);
    structure.close();
    files.remove(filename);
  }
}
