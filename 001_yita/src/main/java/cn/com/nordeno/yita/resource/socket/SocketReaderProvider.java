/*
 * Provides per-partition readers that stream bytes from a TCP server, each with its own
 * SocketChannel. A SocketReader's begin connects through the base class's retrying open and sets
 * the blocking mode. read copies whatever data is available into the caller's buffer, and end
 * closes the channel. Only byte record readers with no framer are compatible. Fragment lookup
 * returns null, keyed reads return -1, and offset reads throw.
 */
package cn.com.nordeno.yita.resource.socket;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.bytes.ByteReader;
import cn.com.nordeno.yita.resource.bytes.ByteReaderProvider;
import cn.com.nordeno.yita.resource.bytes.ByteRecordReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider that reads from a network server using a Socket connection. It reads
 * from a stream, accepts only byte record readers and no framer.
 *
 */
@InterfaceAudience.Public
public class SocketReaderProvider<K, V> extends SocketProvider implements ByteReaderProvider<K, V> {

  /**
   * Same value that read returns once the server has closed the stream.
   */
  public static final int READ_DONE = -1;

  private static final Logger LOG = LoggerFactory.getLogger(SocketReaderProvider.class);

  public SocketReaderProvider(int port) {
    super(port);
  }

  public SocketReaderProvider(String remoteHostName, int port) {
    super(remoteHostName, port);
  }

  public SocketReaderProvider(String remoteHostName, int port, boolean configureBlocking) {
    super(remoteHostName, port, configureBlocking);
  }

  @InterfaceAudience.Private
  @Override
  public SocketReader newPartitionReader(Partition partition) {
    // This check runs only when assertions are enabled.
    assert (ResourceReader.ResourceReaderPartition.class.isAssignableFrom(partition.getClass()));
    return new SocketReader(partition);
  }

  @Override
  public boolean isCompatibleFramer(Framer<? super ReaderProvider<ByteBuffer, K, V>> framer) {
    return framer == null;
  }

  @Override
  public boolean isCompatibleRecordReader(RecordReader<ByteBuffer, K, V> producer) {
    return ByteRecordReader.class.isAssignableFrom(producer.getClass());
  }

  @InterfaceAudience.Private
  @Override
  public Map<Integer, List<? extends FragmentInfo>> allocateFragments(
    Collection<? extends FragmentInfo> fragments, Flowlet flowlet) {
    // it is a stream, so this is not relevant
    return null;
  }

  @Override
  public int readBuffer(int sourceId, long offset, ByteBuffer buffer) throws IOException {
    // Reading by source and offset always throws.
    throw new IOException("Not supported");
  }

  @InterfaceAudience.Private
  public class SocketReader implements ByteReader<K, V> {

    private final Partition partition;
    /**
     * Set by begin and nulled by end; read needs it set.
     */
    SocketChannel channel;

    public SocketReader(Partition partition) {
      this.partition = partition;
    }

    @Override
    public void begin(FragmentInfo fragment) throws IOException {
      // the fragment is not used as provider does not support fragments
      LOG.debug("{}: opening: {}:{}", partition, remoteHostName, port);
      // SocketProvider.open retries up to 10 times, 500 ms apart, before rethrowing the last
      // connect error.
      channel = open(partition, new InetSocketAddress(remoteHostName, port));
      // With the default non-blocking mode, read can return 0 when no data has arrived yet.
      channel.configureBlocking(configureBlocking);
    }

    @Override
    public FragmentInfo getFragmentForKey(K key) {
      return null;
    }

    @Override
    public int getValue(ByteBuffer buffer, K key) throws IOException {
      // not supported
      return -1;
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
      int count;
      // A full buffer returns 0 without touching the channel, so a result of 0 alone does not mean
      // the socket is idle.
      if (buffer.remaining() <= 0) {
        return 0;
      }
      count = channel.read(buffer);
      // A negative count means the peer closed the stream; it is reported as -1.
      if (count < 0) {
        return -1;
      }
      return count;
    }

    @Override
    public void end() throws IOException {
      // The null check makes end harmless before begin or when called twice.
      if (channel != null) {
        LOG.debug("{}: closing {}:{}", partition, remoteHostName, port);
        channel.close();
        channel = null;
      }
    }

    /**
     * Does nothing; end closes the channel.
     */
    @Override
    public void close() throws IOException {
      // the channel is closed in end()
    }
  }
}
