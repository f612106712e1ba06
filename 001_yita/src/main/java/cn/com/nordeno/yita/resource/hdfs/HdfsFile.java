package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.resource.file.FileStatusProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.WriteAbortedException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An generic APACHE File System file that can be used as an application
 * input or an application output. This class does not perform I/O; it
 * essentially serves as a handle that identifies a file system, file system
 * configuration, file based on that system, and also contains some
 * information that can be used to assist in configuration of the I/O
 * operation.
 * 
 * @see HdfsInputFile
 * @see HdfsOutputFile
 */
public abstract class HdfsFile implements FileStatusProvider.FileStatus {

  /**
   * The (default) name of the configuration parameter that specifies the
   * size of the buffer used when streaming data.
   */
  public static final String DEFAULT_BUFFER_SIZE_CONFIG = "dfs.stream.buffer.size";

  /**
   * The default buffer size used if no other buffer size is specified.
   */
  public static final int DEFAULT_BUFFER_SIZE = 4096;

  static final Logger log = LoggerFactory.getLogger(HdfsFile.class);
  final int fileId;
  transient Configuration configuration;
  transient FileSystem fileSystem = null;
  FileStatus status = null;
  Path path = null;
  boolean compressed = false;
  int bufferSize = -1;

  HdfsFile(FileStatus status, Configuration configuration, int fileId)
      throws IOException {
    // fileId must be non-negative. A null status or configuration is rejected before any field is
    // set.
    if (status == null || configuration == null)
      throw new NullPointerException();
    else if (fileId < 0)
      throw new IllegalArgumentException();
    this.configuration = configuration;
    this.status = status;
    this.path = status.getPath();
    this.fileSystem = path.getFileSystem(configuration);
    this.fileId = fileId;
    // Only this constructor reads the buffer size from the configuration. The path constructor
    // leaves it at -1, which stream-opening code treats as unset.
    this.bufferSize = getDefaultBufferSize(configuration);
  }

  HdfsFile(Path path, Configuration configuration, int fileId)
      throws IOException {
    if (path == null || configuration == null)
      throw new NullPointerException();
    else if (fileId < 0)
      throw new IllegalArgumentException();
    this.configuration = configuration;
    this.path = path;
    this.status = null;
    this.fileSystem = path.getFileSystem(configuration);
    this.fileId = fileId;
  }

  /**
   * Returns the default buffer size specified by the configuration for
   * this object.
   * 
   * @return the configuration's specified buffer size (in bytes) if specified,
   *         {@link #DEFAULT_BUFFER_SIZE} if not.
   */
  public final int getDefaultBufferSize() {
    return getDefaultBufferSize(getConfiguration());
  }

  /**
   * A static helper method for the common case where we need to get the
   * default buffer size from the configuration but cannot call the non-
   * static equivalent method, for example in a constructor.
   * 
   * @param conf
   *          The Hadoop configuration object containing the desired setting.
   * 
   * @return the configuration specified buffer size (in bytes) if found,
   *         {@link #DEFAULT_BUFFER_SIZE} if not.
   * @see #getDefaultBufferSize()
   * @see #DEFAULT_BUFFER_SIZE
   * @see #DEFAULT_BUFFER_SIZE_CONFIG
   */
  public static int
      getDefaultBufferSize(Configuration conf) {
    int size = DEFAULT_BUFFER_SIZE;
    // A null configuration gives DEFAULT_BUFFER_SIZE, and so does a configuration without the key.
    if (conf != null) {
      size = conf.getInt(DEFAULT_BUFFER_SIZE_CONFIG, size);
    }
    return size;
  }

  /**
   * Called by Java serialization before this object is written. The configuration is captured as
   * XML bytes in serializedConfig, which is not transient and so is written with the object,
   * unlike configuration and fileSystem. If writing the XML fails, the whole write is aborted.
   */
  protected Object writeReplace() throws ObjectStreamException {
    // The configuration and the file system are transient; the configuration
    // is written out as XML and the file system is recreated on the far side.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      configuration.writeXml(bos);
    } catch (IOException iox) {
      throw new WriteAbortedException("exception while serializing "
          + configuration.getClass().getName(), iox);
    }
    serializedConfig = bos.toByteArray();
    return this;
  }

  private byte[] serializedConfig;

  /**
   * Called after reading. Configuration(false) skips the default resources, so the rebuilt
   * configuration holds only the properties that were written out. The configuration must be
   * restored before the file system, because the file system is obtained from it.
   */
  protected Object readResolve() throws ObjectStreamException {
    // We need to recreate the configuration and the fileSystem. The
    // fileSystem can be recreated from the path and the configuration.
    configuration = new Configuration(false);
    configuration.addResource(
        new ByteArrayInputStream(serializedConfig), "HdfsFile serialized config");
    // Cleared once consumed so the bytes are not held for the life of the object.
    serializedConfig = null;
    try {
      fileSystem = getPath().getFileSystem(getConfiguration());
    } catch (IOException iox) {
      throw new WriteAbortedException("exception while deserializing "
          + configuration.getClass().getName(), iox);
    }
    return this;
  }

  @Override
  public int getId() {
    return fileId;
  }

  @Override
  public long getSize() {
    // -1 when this file was created from a path and has no status.
    return status != null ? status.getLen() : -1L;
  }

  public void setCompressed() {
    compressed = true;
  }

  @Override
  public boolean isCompressed() {
    return compressed;
  }

  /**
   * Returns the file path for this file.
   * 
   * @return This file's path.
   * 
   * @see #getConfiguration()
   */
  public Path getPath() {
    return path;
  }

  /**
   * Gets the file status object representing the input file or directory
   * which this object represents. This status value will be {@code null} if
   * this object was created from a path (e.g. an output file).
   * 
   * @return This file or directory represented as a file status instance,
   *         or {@code null} if this object represents a file for output.
   * 
   * @see #getPath()
   */
  public FileStatus getStatus() {
    return status;
  }

  /**
   * Return the file system used by this file.
   */
  public FileSystem getFileSystem() {
    return fileSystem;
  }

  /**
   * Returns the Hadoop configuration object associated with this object.
   */
  public final Configuration getConfiguration() {
    return configuration;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  /**
   * Sets the buffer size to {@code size}. A negative value is rejected with
   * an {@link IllegalArgumentException}.
   * 
   * @return this object.
   */
  public HdfsFile setBufferSize(int size) {
    // Zero is accepted, but callers that test for a positive size treat it the same as unset.
    if (size < 0)
      throw new IllegalArgumentException();
    bufferSize = size;
    return this;
  }

  @Override
  public String toString() {
    return getPath().toString();
  }
}
