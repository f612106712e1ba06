/*
 * Wraps a row-key byte array, storing and returning the same array reference without copying; the
 * no-argument constructor leaves it null until put is called.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class RowId {
  static final Logger log = LoggerFactory.getLogger(RowId.class);

  private byte[] buffer;

  public RowId() {}

  public RowId(byte[] buffer) {
    this.buffer = buffer;
  }

  public byte[] get() {
    return buffer;
  }

  public void put(byte[] buffer) {
    this.buffer = buffer;
  }
}
