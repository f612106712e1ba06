/*
 * Provides per-partition writers that send bytes to a TCP server. Each writer opens its own
 * SocketChannel in begin, through the base class's retrying open, and closes it in close. write
 * keeps looping until the whole buffer is sent, since one channel write can take only part of it,
 * mainly in non-blocking mode.
 */
package cn.com.nordeno.yita.resource.socket;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordWriter;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.bytes.ByteRecordWriter;
import cn.com.nordeno.yita.resource.bytes.ByteWriter;
import cn.com.nordeno.yita.resource.bytes.ByteWriterProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider that writes to a network server using a Socket connection. It accepts
 * only byte record writers. The method close() of a writer closes its network connection.
 *
 */
@InterfaceAudience.Public
public class SocketWriterProvider<K, V> extends SocketProvider implements ByteWriterProvider<K, V> {

  private static final Logger LOG = LoggerFactory.getLogger(SocketWriterProvider.class);

  public SocketWriterProvider(int port) {
    super(port);
  }

  public SocketWriterProvider(String remoteHostName, int port) {
    super(remoteHostName, port);
  }

  public SocketWriterProvider(String remoteHostName, int port, boolean configureBlocking) {
    super(remoteHostName, port, configureBlocking);
  }

  @InterfaceAudience.Private
  @Override
  public SocketWriter newPartitionWriter(Partition partition) {
    // This check runs only when assertions are enabled.
    assert (ResourceWriter.ResourceWriterPartition.class.isAssignableFrom(partition.getClass()));
    return new SocketWriter(partition);
  }

  @Override
  public boolean isCompatibleRecordWriter(RecordWriter<ByteBuffer, K, V> consumer) {
    return ByteRecordWriter.class.isAssignableFrom(consumer.getClass());
  }

  @InterfaceAudience.Private
  public class SocketWriter implements ByteWriter<K, V> {

    private final Partition partition;
    /**
     * Opened by begin and nulled by close; write needs it open.
     */
    SocketChannel channel;

    public SocketWriter(Partition partition) {
      this.partition = partition;
    }

    @Override
    public void begin() throws IOException {
      LOG.debug("{}: opening: {}:{}", partition, remoteHostName, port);
      channel = open(partition, new InetSocketAddress(remoteHostName, port));
      // The mode defaults to non-blocking, which is why write has to loop.
      channel.configureBlocking(configureBlocking);
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
      // if the buffer cannot be written at once, we must iteratively write
      int written = 0;
      if (LOG.isTraceEnabled()) {
        LOG.trace("write: writing " + buffer.remaining() + " bytes");
      }

      int writes = 0;
      // In non-blocking mode a write can send 0 bytes while the socket's send buffer is full, and
      // the loop keeps spinning until it drains. For example, 10 000 bytes sent as 8192 and then
      // 1808 give writes = 2.
      while (buffer.hasRemaining()) {
        int count = channel.write(buffer);
        written += count;
        writes++;
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("writer done, writes = " + writes + ", bytes = " + written);
      }
      // Equals the bytes the buffer had remaining on entry, since the loop ends only when none
      // remain.
      return written;
    }

    @Override
    public void close() throws IOException {
      // The null check makes a second close, or a close before begin, do nothing.
      if (channel != null) {
        LOG.debug("{}: closing: {}:{}", partition, remoteHostName, port);
        channel.close();
        channel = null;
      }
    }
  }

}
