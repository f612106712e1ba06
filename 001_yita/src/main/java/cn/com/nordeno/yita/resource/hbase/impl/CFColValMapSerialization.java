/*
 * Converts a CFColValMap to and from a length-prefixed binary stream. serialize walks the outer
 * map, then each inner map, and writes every count and every array length as an int ahead of its
 * bytes. deserialize reads the same layout in the same order and rebuilds both levels as TreeMaps.
 * The stream carries no markers, so the two methods must change together or reading breaks.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;

public class CFColValMapSerialization extends Serialization<CFColValMap> {

  public CFColValMapSerialization() {
    super(CFColValMap.class);
  }

  @Override
  @InterfaceAudience.Private
  public void serialize(CFColValMap row, SerializedOutput output) throws IOException {
    // The row must hold a non-null map whose keys and values are non-null arrays. Example: one
    // outer key {0x01} holding one inner entry {0x02} to {0x03, 0x04} is written as int 1, int 1,
    // 0x01, int 1, int 1, 0x02, int 2, 0x03, 0x04.
    NavigableMap<byte[], NavigableMap<byte[], byte[]>> map = row.get();
    // serialize size
    output.writeInt(map.size());
    for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> entry0 : map.entrySet()) {
      byte[] b0 = entry0.getKey();
      int len0 = b0.length;
      // serialize byte[]
      output.writeInt(len0);
      for (int i = 0; i < len0; i++) {
        output.write(b0[i]);
      }
      NavigableMap<byte[], byte[]> cv = entry0.getValue();
      // serialize map entry size
      output.writeInt(cv.size());
      for (Map.Entry<byte[], byte[]> entry1 : cv.entrySet()) {
        byte[] b1 = entry1.getKey();
        int len1 = b1.length;
        // serialize byte[]
        output.writeInt(len1);
        for (int i = 0; i < len1; i++) {
          output.write(b1[i]);
        }
        byte[] b2 = entry1.getValue();
        int len2 = b2.length;
        // serialize byte[]
        output.writeInt(len2);
        for (int i = 0; i < len2; i++) {
          output.write(b2[i]);
        }
      }
    }
  }

  @Override
  @InterfaceAudience.Private
  public CFColValMap deserialize(SerializedInput input) throws IOException {
    // Byte arrays have no natural ordering, so both levels use the HBase byte comparator. It
    // orders keys by content, and an array equal in content to an existing key replaces that key's
    // value on put.
    NavigableMap<byte[], NavigableMap<byte[], byte[]>> map = new TreeMap<byte[], NavigableMap<byte[], byte[]>>(Bytes.BYTES_COMPARATOR);
    // deserialize size
    int size0 = input.readInt();
    for (int i = 0; i < size0; i++) {
      NavigableMap<byte[], byte[]> cv = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
      int len0 = input.readInt();
      byte[] b0 = new byte[len0];
      for (int j = 0; j < len0; j++) {
        b0[j] = input.readByte();
      }
      // deserialize map entries size
      int size1 = input.readInt();
      for (int k = 0; k < size1; k++) {
        int len1 = input.readInt();
        byte[] b1 = new byte[len1];
        for (int l = 0; l < len1; l++) {
          b1[l] = input.readByte();
        }
        int len2 = input.readInt();
        byte[] b2 = new byte[len2];
        for (int l = 0; l < len2; l++) {
          b2[l] = input.readByte();
        }
        cv.put(b1, b2);
      }
      map.put(b0, cv);
    }
    return new CFColValMap(map);
  }

  @Override
  @InterfaceAudience.Private
  public CFColValMapSerialization clone() {
    return new CFColValMapSerialization();
  }
}
