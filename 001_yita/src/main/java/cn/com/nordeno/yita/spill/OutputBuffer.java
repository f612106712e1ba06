/*
 * Serializes one key and one value by writing each through a SerializedOutputStream back into this
 * stream's own growable buffer. It then copies the bytes out and passes them, with a marker, to a
 * WriterAggregator.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.io.SerializedOutputStream;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableByteArray;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Just about similar to java.io.ByteArrayOutputStream, but serializing
 * key/value pairs and handing them to a WriterAggregator.
 */
@InterfaceAudience.Private
public final class OutputBuffer extends OutputStream {
  final SerializationCache serializationCache;
  final SerializedOutputStream serializedOutput;
  final WriterAggregator aggregator;
  /**
   * Shared by every writeKV call. Bytes 6 and 7 are overwritten each time with the key and value
   * serialization cache indices; the other bytes keep their initial values.
   */
  final byte[] marker = new byte[]{
          (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
          (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80
  };

  /**
   * The buffer where data is stored.
   */
  GrowableByteArray buffer = null;

  /**
   * The number of valid bytes in the buffer.
   */
  int count;

  public OutputBuffer(SerializationCache serializationCache, WriterAggregator aggregator, int defaultBufferSize) {
    this.buffer = new GrowableByteArray(defaultBufferSize);
    this.serializationCache = serializationCache;
    this.serializedOutput = new SerializedOutputStream(this, this.serializationCache);
    this.aggregator = aggregator;
  }

  public int writeKV(Object key, Object value) throws IOException {
    // A null key or value is serialized under NullReference, so the cache still yields a
    // serialization and an index for it.
    Class keyClass = (key != null) ? key.getClass() : NullReference.class;
    Class valueClass = (value != null) ? value.getClass() : NullReference.class;

    // Resetting before each write makes count the length of just that object, so copyOf takes
    // exactly its bytes.
    this.reset();
    this.serializedOutput.write(key, keyClass);
    byte[] rawKey = Arrays.copyOf(this.buffer.getArray(), this.count);

    this.reset();
    this.serializedOutput.write(value, valueClass);
    byte[] rawValue = Arrays.copyOf(this.buffer.getArray(), this.count);

    // The cast keeps only the low 8 bits, so an index of 200 is stored as -56.
    marker[6] = (byte) serializationCache.getSerialization(keyClass).getCacheIndex();
    marker[7] = (byte) serializationCache.getSerialization(valueClass).getCacheIndex();

    return this.aggregator.aggregateKV(key, rawKey, rawValue, marker);
  }

  @Override
  public void write(int b) throws IOException {
    //TODO: do we need to check for overflows here? The ByteArrayOutputStream does that but I'm not sure why.
    this.buffer.write((byte) b);
    this.count++;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    this.buffer.write(b, off, len);
    this.count += len;
  }

  @Override
  public void write(byte[] b) throws IOException {
    this.write(b, 0, b.length);
  }

  /**
   * No-op: the bytes stay in the buffer until the next reset.
   */
  @Override
  public void flush() throws IOException {

  }

  public void reset() {
    this.count = 0;
    this.buffer.reset();
  }
}
