/*
 * Pairs a RowId key with a CFColValMap value as one mutable record. Both constructors and the put
 * methods store references, and the no-argument constructor leaves both fields null until putKey
 * and putValue are called.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class KVRow {
  static final Logger log = LoggerFactory.getLogger(KVRow.class);

  private RowId key;
  private CFColValMap value;

  @InterfaceAudience.Private
  public KVRow() {}

  @InterfaceAudience.Private
  public KVRow(RowId key, CFColValMap value) {
    this.key = key;
    this.value = value;
  }

  @InterfaceAudience.Private
  public RowId getKey() {
    return this.key;
  }

  @InterfaceAudience.Private
  public CFColValMap getValue() {
    return this.value;
  }

  @InterfaceAudience.Private
  public void putKey(RowId key) {
    this.key = key;
  }

  @InterfaceAudience.Private
  public void putValue(CFColValMap value) {
    this.value = value;
  }
}
