package cn.com.nordeno.yita.resource.socket;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.util.FormatRecordWriter;

import java.nio.charset.Charset;

/**
 * Writes lines of text to a network socket.
 *
 * Each key/value is written to the stream using a format string.
 *
 */
@InterfaceAudience.Public
public class SocketResourceWriter<K, V> extends ResourceWriter<K, V> {

  /**
   * @see SocketResourceWriter#SocketResourceWriter(String, int) 
   */
  public SocketResourceWriter(int port) {
    // The default format writes the first and second format arguments separated by a space and
    // ending in a newline, in non-blocking mode with the platform default charset.
    this("localhost", port, false, Charset.defaultCharset(), "%1$s %2$s\n");
  }

  /**
   * Opens a socket connection to the specified host at the specified port for output.
   * Uses default charset, and uses a write format that writes the key followed
   * by a space, followed by the value, followed by newline.
   */
  public SocketResourceWriter(String hostName, int port) {
    this(hostName, port, false, Charset.defaultCharset(), "%1$s %2$s\n");
  }

  public SocketResourceWriter(String hostName, int port, boolean configureBlocking) {
    this(hostName, port, configureBlocking, Charset.defaultCharset(), "%1$s %2$s\n");
  }

  /**
   * Opens a socket connection to the specified host at the specified port for output.
   * Uses default charset, and uses the specified write format for each record.
   *
   * @param hostName where to connect
   * @param port where to connect
   * @param format the format of each record
   */
  public SocketResourceWriter(String hostName, int port, String format) {
    this(hostName, port, false, Charset.defaultCharset(), format);
  }

  /**
   * Every shorter constructor ends here. The charset encodes the formatted text of each record.
   */
  public SocketResourceWriter(String hostName, int port, boolean configureBlocking,
                              Charset charset, String format) {
    super("SocketWriter", new SocketWriterProvider<K, V>(hostName, port, configureBlocking),
      new FormatRecordWriter(charset, format));
  }
}
