package cn.com.nordeno.yita.resource.socket;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.AbstractProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for input from and output to a network socket.
 *
 */
@InterfaceAudience.Public
public abstract class SocketProvider extends AbstractProvider {

  public static final String DEFAULT_HOST = "localhost";
  /**
   * New connections default to non-blocking mode after connecting.
   */
  public static final boolean DEFAULT_BLOCKING_MODE = false;

  static final Logger LOG = LoggerFactory.getLogger(SocketProvider.class);

  protected final String remoteHostName;
  protected final int port;
  protected final boolean configureBlocking;

  public SocketProvider(int port) {
    this(DEFAULT_HOST, port, DEFAULT_BLOCKING_MODE);
  }

  public SocketProvider(String remoteHostName, int port) {
    this(remoteHostName, port, DEFAULT_BLOCKING_MODE);
  }

  public SocketProvider(String remoteHostName, int port, boolean configureBlocking) {
    // Only 1 to 65535 (0xffff) is accepted; 0 and negative ports throw.
    if (port < 1 || port > 0xffff)
      throw new IllegalArgumentException("Invalid port number specified");
    this.remoteHostName = remoteHostName;
    this.port = port;
    this.configureBlocking = configureBlocking;
  }

  /**
   * Opens a SocketChannel connection to the specified address.
   *
   * This method will retry to connect up to 10 times with a fixed sleep time
   * of 500 ms between each try.
   *
   * @param partition The partition that is making the connection
   * @param address The remote address to connect to
   * @return A connected SocketChannel
   * @throws IOException If the connection could not be made successfully
   */
  protected SocketChannel open(Partition partition, InetSocketAddress address)
    throws IOException {
    return open(partition, address, 10, 500);
  }

  /**
   * Opens a SocketChannel connection to the specified address.
   *
   * This method will retry to connect up to `retryCount` times with a fixed sleep time
   * between each try.
   *
   * @param partition The partition that is making the connection
   * @param address The remote address to connect to
   * @param retryCount The maximum number of times to retry
   * @param interval The sleep time to wait before trying again
   * @return A connected SocketChannel
   * @throws IOException If the connection could not be made successfully
   */
  protected SocketChannel open(Partition partition, InetSocketAddress address,
                               int retryCount, long interval) throws IOException {
    // retryCount counts retries after the first attempt. With 10 and 500 ms, that is up to 11
    // attempts and 10 × 500 = 5000 ms of sleeping before the last IOException is rethrown.
    for (int i = 0; ; i++) {
      try {
        return SocketChannel.open(address);
      } catch (IOException e) {
        if (i >= retryCount) {
          throw e;
        }
        LOG.debug("{}: failed to connect {}: {}. Retrying.", partition, address, e.getLocalizedMessage());
        sleepQuietly(interval);
        if (Thread.currentThread().isInterrupted()) {
          throw e;
        }
      }
    }
  }

  /**
   * A non-positive time skips the sleep. An interrupt ends the sleep early; the interrupt status
   * is restored, so the retry loop stops.
   */
  private final void sleepQuietly(final long sleepTime) {
    try {
      if (sleepTime > 0) {
        Thread.sleep(sleepTime);
      }
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
