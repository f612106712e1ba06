/*
 * Holds a two-level map keyed by byte arrays, where each outer key leads to an inner map from
 * byte-array keys to byte-array values; the map is kept by reference and stays null until it is
 * set.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.NavigableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class CFColValMap {
  static final Logger log = LoggerFactory.getLogger(CFColValMap.class);

  private NavigableMap<byte[], NavigableMap<byte[], byte[]>> map;

  public CFColValMap() {}

  public CFColValMap(NavigableMap<byte[], NavigableMap<byte[], byte[]>> map) {
    this.map = map;
  }

  public NavigableMap<byte[], NavigableMap<byte[], byte[]>> get() {
    return map;
  }

  public void put(NavigableMap<byte[], NavigableMap<byte[], byte[]>> map) {
    this.map = map;
  }
}
