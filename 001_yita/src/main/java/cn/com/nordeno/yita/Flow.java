package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * Data-moving side of a YITAContext. Keys and values are generic per call, so the caller picks the
 * types. Pull keys are hints only, so callers must accept data for a different key.
 */
@InterfaceAudience.Public
public interface Flow extends YITAContext
{
  /**
   * Writes data to graph
   * @param key key of data
   * @param value data to be pushed
   */
  <K, V> void push(K key, V value) throws IOException;

  /**
   * Writes data to given push port
   *
   * @param port push port to receive data
   * @param key key of data
   * @param value data to be pushed
   */
  <K, V> void push(PushPort<K, V> port, K key, V value) throws IOException;

  /**
   * Retrieves data from graph
   *
   * <br>NOTE: The argument is just a hint.  Implementations are free to ignore it if not practical.
   *
   * @param hint a hint for which key is requested
   * @return data associated with given key
   */
  <K, V> V pull(K hint) throws IOException;

  /**
   * Retrieves data from given pull port
   *
   * <br>NOTE: The second argument is just a hint.  Implementations are free to ignore it if not practical.
   *
   * @param port pull port to retrieve data from
   * @param hint a hint for which key is requested
   * @return data associated with given key
   */
  <K, V> V pull(PullPort<K, V> port, K hint) throws IOException;
}
