/*
 * Handle for a file to be written, holding the options that createStream passes to
 * FileSystem.create. Each option falls back to a default when unset: null permissions or flags, or
 * a non-positive buffer size, replication or block size. Defaults for replication and block size
 * come from the configuration keys dfs.replication and dfs.blocksize, or else 1 and 134217728
 * bytes (128 MiB). The setters check nothing and return this so calls can be chained.
 */
package cn.com.nordeno.yita.resource.hdfs;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

public final class HdfsOutputFile extends HdfsFile {

  FsPermission permissions = FsPermission.getFileDefault();
  EnumSet<CreateFlag> flags = EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE);
  short replication = -1;
  long blockSize = -1;
  Progressable progressable = null;
  Options.ChecksumOpt checksumOptions = null;

  HdfsOutputFile(Path path, Configuration conf, int fileId)
      throws IOException {
    super(path, conf, fileId);
    // Both values are read from the configuration at once, replacing the -1 initial values. The
    // int is narrowed to short, so a setting above 32767 wraps. The path constructor leaves the
    // buffer size at -1, so createStream uses the configured default.
    this.replication = (short) conf.getInt("dfs.replication", 1);
    this.blockSize = conf.getLong("dfs.blocksize", 134217728L);
  }

  static short defaultReplicationOf(Configuration conf) {
    return (short) (conf != null ? conf.getInt("dfs.replication", 1) : 1);
  }

  public short getDefaultReplication() {
    return defaultReplicationOf(getConfiguration());
  }

  static long defaultBlockSizeOf(Configuration conf) {
    return conf != null ? conf.getLong("dfs.blocksize", 134217728L)
        : 134217728L;
  }

  public long getDefaultBlockSize() {
    return defaultBlockSizeOf(getConfiguration());
  }

  /**
   * Creates a new output stream on the configured file system with the given
   * path as the target.
   */
  FSDataOutputStream createStream(Path path) throws IOException {
    // Example: after setReplication((short) 0), replication is not positive, so
    // getDefaultReplication() re-reads dfs.replication and gives 1 when the key is absent.
    return getFileSystem().create(path,
        permissions != null ? permissions : getDefaultPermissions(),
        flags != null ? flags : getDefaultFlags(),
        bufferSize > 0 ? bufferSize : getDefaultBufferSize(),
        replication > 0 ? replication : getDefaultReplication(),
        blockSize > 0 ? blockSize : getDefaultBlockSize(), progressable,
        checksumOptions);
  }

  /**
   * A fresh set is built on each call, so changing it leaves the flags field untouched.
   */
  public EnumSet<CreateFlag> getDefaultFlags() {
    return EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE);
  }

  public FsPermission getDefaultPermissions() {
    return FsPermission.getFileDefault();
  }

  public EnumSet<CreateFlag> getFlags() {
    return flags;
  }

  public HdfsOutputFile setFlags(EnumSet<CreateFlag> flags) {
    this.flags = flags;
    return this;
  }

  public FsPermission getPermissions() {
    return permissions;
  }

  public HdfsOutputFile setPermissions(FsPermission permissions) {
    this.permissions = permissions;
    return this;
  }

  public short getReplication() {
    return replication;
  }

  public HdfsOutputFile setReplication(short replication) {
    this.replication = replication;
    return this;
  }

  public long getBlockSize() {
    return blockSize;
  }

  public HdfsOutputFile setBlockSize(long blockSize) {
    this.blockSize = blockSize;
    return this;
  }

  public Progressable getProgressable() {
    return progressable;
  }

  public HdfsOutputFile setProgressable(Progressable progressable) {
    this.progressable = progressable;
    return this;
  }

  public Options.ChecksumOpt getChecksumOptions() {
    return checksumOptions;
  }

  public HdfsOutputFile setChecksumOptions(Options.ChecksumOpt options) {
    this.checksumOptions = options;
    return this;
  }
}
