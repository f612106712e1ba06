package cn.com.nordeno.yita.resource.socket;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.bytes.ByteRecordReader;
import cn.com.nordeno.yita.resource.util.WhitespaceStringRecordReader;

/**
 * Reads text records from a stream network socket.
 *
 */
@InterfaceAudience.Public
public class SocketResourceReader<K, V> extends ResourceReader<K, V> {

  /**
   * Each partition opens its own connection to the same host and port, so a single partition is
   * the default.
   */
  public static final int DEFAULT_PARTITION_COUNT = 1;

  public SocketResourceReader(int port) {
    this("localhost", port, false);
  }

  /**
   * Creates a Reader from a network socket.
   *
   * @param hostName where to connect
   * @param port where to connect
   */
  public SocketResourceReader(String hostName, int port) {
    this(hostName, port, false);
  }

  public SocketResourceReader(String hostName, int port, boolean configureBlocking) {
    // Text is split into records by WhitespaceStringRecordReader. No framer is passed, which is
    // the only case SocketReaderProvider accepts.
    super("SocketReader", new SocketReaderProvider<K, V>(
        hostName, port, configureBlocking), (ByteRecordReader<K, V>) new WhitespaceStringRecordReader(), null);
  }

  @Override
  public int getDefaultPartitionCount() {
    return DEFAULT_PARTITION_COUNT;
  }
}
