/*
 * Writes a RowId as boxed objects, first the length as an Integer and then each byte as a Byte, so
 * [1, 2] is written as 2, 1, 2.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;

import java.io.IOException;

public class RowIdSerialization extends Serialization<RowId> {

  public RowIdSerialization() {
    super(RowId.class);
  }

  @Override
  public void serialize(RowId row, SerializedOutput output) throws IOException {
    byte[] buf = row.get();
    int len = buf.length;
    output.writeObject(len);
    for (int i = 0; i < len; i++) {
      output.writeObject(buf[i]);
    }
  }

  @Override
  public RowId deserialize(SerializedInput input) throws IOException {
    // These casts succeed only on streams written by serialize above; any other sequence of
    // objects throws ClassCastException.
    int len = (Integer) input.readObject();
    byte[] buf = new byte[len];
    for (int i = 0; i < len; i++) {
      buf[i] = (Byte) input.readObject();
    }
    return new RowId(buf);
  }

  @Override
  public RowIdSerialization clone() {
    return new RowIdSerialization();
  }
}
