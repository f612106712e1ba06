/*
 * Collects records in memory as context, key and value bytes placed back to back. Once adding
 * another record would pass the inherited maxSize, it writes them to the file's current block.
 * Each write sets that block's record count and starts a new block for the next batch.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableByteArray;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class PlainWriterAggregator extends WriterAggregator {

  private static final Logger LOG = LoggerFactory.getLogger(PlainWriterAggregator.class);

  private final GrowableByteArray buffer;
  private int kvCount = 0;
  private long numBytes = 0;

  public PlainWriterAggregator(final FileStructure fileStructure) {
    super(fileStructure);
    this.buffer = new GrowableByteArray(maxSize);
  }

  @Override
  protected int aggregateKV(Object objectK, byte[] key, byte[] value, byte[] context) throws IOException {
    // A record with any null part is skipped and reported as 0 bytes.
    if (key == null || value == null || context == null) {
      LOG.error("key({}) or value({}) or context({}) is equal to null", key, value, context);
      return 0;
    }
    int kvSize = key.length + value.length + (context != null ? context.length : NULL_CONTEXT.length);
    // Example: with maxSize 128, 100 bytes held and a record of 12+5+20=37 bytes, 137 exceeds 128.
    // The held records are written first, and this record starts the next block.
    if ((this.numBytes + kvSize) > this.maxSize) {
      LOG.info("Flushing the block because we reach the maxSize");
      this.flush();
    }
    this.buffer.write(context, 0, context.length);
    this.buffer.write(key, 0, key.length);
    this.buffer.write(value, 0, value.length);
    this.numBytes = this.numBytes + kvSize;
    this.kvCount = this.kvCount + 1;
    return kvSize;
  }

  @Override
  public void flush() throws IOException {
    // When nothing is held, no block is written and no new block is started.
    if (this.numBytes <= 0) {
      LOG.info("Avoiding to flush empty inverted index");
      return;
    }
    final FileBlockStructure block = this.fileStructure.currentBlock();
    final OutputStream outData = block.getOutputStream(true);
    if (outData != null) {
      try {
        outData.write(this.buffer.getArray(), 0, this.buffer.size());
      } finally {
        outData.close();
      }
      LOG.info("written bytes {}, number of KVs {}", this.numBytes, this.kvCount);
      block.setNumberOfKVs(this.kvCount);
      this.kvCount = 0;
      this.numBytes = 0;
      this.buffer.reset();
    } else {
      throw new IOException("outData is null");
    }
    // Reached only after a successful write, so a failed write keeps the current block.
    this.fileStructure.createNewBlock();
  }

  @Override
  public boolean empty() {
    return this.kvCount <= 0;
  }
}
