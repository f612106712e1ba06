/*
 * Buffers serialized key/value pairs in memory, grouped by key, and writes them to the current
 * block as an inverted index. Each new key is queued. When the next pair would push the buffered
 * bytes past maxSize, or when flush is called directly, the keys are written in queue order: their
 * values go to the data stream, followed by one index entry per key. Then a new block is started.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class InvertedIndexWriterAggregator extends WriterAggregator {
	private static final Logger logger = LoggerFactory.getLogger(InvertedIndexWriterAggregator.class); 

	private PriorityQueue<FileStructure.Key> keyQueue;
	private Map<FileStructure.Key, List<byte []>> valuesByKey;
	
	private int kvCount = 0;
	private long bytesBuffered = 0;

	public InvertedIndexWriterAggregator(FileStructure fileStructure) {
		super(fileStructure);
		this.keyQueue = new PriorityQueue<FileStructure.Key>();
		this.valuesByKey = new HashMap<FileStructure.Key, List<byte[]>>();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected int aggregateKV(Object key, byte[] bKey, byte[] bValue, byte[] header) throws IOException {
		if (bKey == null || bValue == null || header == null) {
			logger.error("key({}) or value({}) or context({}) is equal to null", bKey, bValue, header);
			throw new IOException("key or value or context is equal to null");
		}
		if (this.fileStructure.status.naturalSort && key == null) {
			logger.error("key object is equal to null when sorting the index with the natural order of the type!");
			throw new IOException("key object is equal to null when sorting the index with the natural order of the type!");
		}
		
		// Bytes 6 and 7 of the header carry the key and value serialization IDs.
		FileStructure.Key k = new FileStructure.Key(key, bKey, header[6], header[7]);
		
		// Adds two bytes per pair on top of key and value, so a 10-byte key with a 20-byte value
		// counts 32. The flush runs before this pair is added, so the pair starts the next block's
		// buffer.
		int kvSize = bKey.length + bValue.length + 2;
		if (this.bytesBuffered + kvSize > this.maxSize) {
			logger.info("Flushing the block because we reach the maxSize");
			flush();
		}

		// Keys are equal by their serialized bytes, so a repeated key adds to the same list, which
		// is the Key's own value list.
		List values = valuesByKey.get(k);
		if (values == null) {
			valuesByKey.put(k, values = k.getValueList());
			keyQueue.offer(k);
		}

		values.add(bValue);

		bytesBuffered += kvSize;
		++kvCount;
		
		return kvSize;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void flush() throws IOException {
		// With nothing buffered, nothing is written and no new block is started.
		if (bytesBuffered <= 0) {
			logger.info("Avoiding to flush empty inverted index");
			return;
		}
		FileBlockStructure block = fileStructure.currentBlock();
		OutputStream outData = block.getOutputStream(true);
		OutputStream outIdx  = block.getIdxOutputStream(true);
		if (outData == null || outIdx == null) {
			throw new IOException("outData or outIdx are null");
		}

		// Taken before the loop empties the queue.
		int numberOfKs = keyQueue.size();

		DataOutputStream dos = new DataOutputStream(outIdx);
		FileBlockStructure.Idx idx = new FileBlockStructure.Idx();

		FileStructure.Key key;
		try {
			while((key = keyQueue.poll()) != null) {
				long bytes = 0;
				// A key's values are written back to back, and its index entry records their total
				// length. The index iterator uses that length to cut the key's values out of the
				// data stream.
				for (byte[] val : valuesByKey.remove(key)) {
					outData.write(val);
					bytes += val.length;
				}
				idx.key = key.bytes;
				idx.keyID = key.keyID;
				idx.valID = key.valID;
				idx.length = bytes;
				idx.write(dos);
			}
		} finally {
			try {
				outData.close();
			} finally {
				dos.close();
			}
		}
		logger.info("written bytes {}, number of KVs {}, number of unique Keys {}", bytesBuffered, kvCount, numberOfKs);
		block.setNumberOfKVs(kvCount);
		block.setNumberOfKs(numberOfKs);
	
		kvCount = 0;
		bytesBuffered = 0;
		// Fresh containers are sized from the last block's key count, and a new current block
		// receives later pairs.
		this.keyQueue = new PriorityQueue<FileStructure.Key>(numberOfKs);
		this.valuesByKey = new HashMap<FileStructure.Key, List<byte[]>>(numberOfKs);
		fileStructure.createNewBlock();
	}

	@Override
	public boolean empty() {
		return kvCount <= 0;
	}
}
