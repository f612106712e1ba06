/*
 * Spills key/value pairs into a directory of numbered block files and reads them back. Writes go
 * through appendKV to the WriterAggregator chosen in the constructor. The inverted-index
 * aggregator is used when the index flag is set, the plain one otherwise. The same flag later
 * decides which iterator getKVIterator returns. Blocks are appended to a synchronized list and
 * numbered from 0, and currentBlock is the latest. The plain iterator decodes records block after
 * block, while the indexed one merges the blocks' index entries so each key comes back once with
 * its values from every block.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.bin.NetworkUtils;
import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.io.SerializedInputStream;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;
import cn.com.nordeno.yita.util.ByteBufferInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that writes buffer to disk or reads the content from disk.
 *
 */
@InterfaceAudience.Private
public class FileStructure {
	private static final Logger logger = LoggerFactory.getLogger(FileStructure.class); 

	/**
	 * Shared with the aggregators, which read naturalSort from it. Its counters stay at -1 until
	 * getFileStatus fills them in.
	 */
	protected final FileStatus status;
	private final Path directory;
	private final List<FileBlockStructure> blocks;
	/**
	 * Count of blocks created so far, and also the ID the next block receives. getBlock uses it as
	 * the exclusive upper bound.
	 */
	private int numBlocks = 0;
	private FileBlockStructure currentBlock;
	private OutputBuffer outputBuffer;
	private WriterAggregator writerAggregator;

	protected FileStructure(Path directory, String filePrefix, int bufferSize, int blockSize, boolean createIndexedFile, boolean naturalSort) throws IOException {
		this.status = new FileStatus(blockSize, bufferSize, createIndexedFile, naturalSort);
		if (status.useIndex) {
			writerAggregator = new InvertedIndexWriterAggregator(this);
		} else {
			writerAggregator = new PlainWriterAggregator(this);
		}
		// Files.createDirectory throws if the prefix directory already exists, so each instance
		// needs a prefix not yet used under the given directory.
		this.directory = Files.createDirectory(directory.resolve(filePrefix));
		this.blocks = Collections.synchronizedList(new ArrayList<FileBlockStructure>());
		// Creating a block here means currentBlock() is non-null once construction succeeds.
		createNewBlock();
	}

	/**
	 * Returns null for IDs outside 0..numBlocks-1; for example, getBlock(3) on a structure with
	 * three blocks gives null.
	 */
	protected FileBlockStructure getBlock(int blockID) {
		if (blockID < 0 || blockID >= numBlocks) {
			return null;
		}
		return blocks.get(blockID);
	}

	/**
	 * Only the first block is checked.
	 */
	protected boolean exists() {
		if (blocks.isEmpty()) {
			return false;
		}
		return blocks.get(0).exists();
	}

	/**
	 * Files.delete throws if the directory still holds entries, so the blocks are closed first.
	 */
	protected void close() throws IOException {
		for (FileBlockStructure file : blocks) {
			file.close();
		}
		Files.delete(directory);
	}

	/**
	 * A block whose size cannot be read is printed and counts as zero in the sum.
	 */
	protected long size() {
		long size = 0;
		for (FileBlockStructure file : blocks) {
			try {
				size += file.size();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	@Override
	public String toString() {
		return directory.toString();
	}

	protected int getNumBlocks() {
		return this.numBlocks;
	}

	protected FileBlockStructure createNewBlock() throws IOException {
		// The post-increment gives the new block the current count as its ID and then advances it,
		// so IDs match list positions (0, 1, 2…).
		this.blocks.add(this.currentBlock = new FileBlockStructure(directory, numBlocks++, status.useIndex));
		return currentBlock;
	}

	protected FileBlockStructure currentBlock() {
		return currentBlock;
	}
	protected int getBlockSize() {
		return status.blockSize;
	}
	protected int getBufferSize() {
		return status.bufferSize;
	}
	protected WriterAggregator getWriterAggregator() {
		return writerAggregator;
	}
	/**
	 * A new OutputBuffer is built on every call, and writeKV's result is returned unchanged.
	 */
	protected <K, V> int appendKV(SerializationCache serializerProvider, int maxNumElements, K key, V value) throws IOException {
		outputBuffer = new OutputBuffer(serializerProvider, writerAggregator, maxNumElements);
		return outputBuffer.writeKV(key, value);
	}

	/**
	 * Indexed files yield each key once with a List of all its values; plain files yield every
	 * stored pair separately.
	 */
	protected <K,V> KeyValueIterator<K, ?> getKVIterator() {
		if (status.useIndex) {
			logger.info("Creating KeyValuePairIterator based on the inverted index");
			return new KeyValueIterator<K, List<V>>() {
				SerializationCache cache = new SerializationCache();
				final InvertedIndexIterator<K, V> indexIterator = createIndexIterator(cache);
				Key currentKey = null;
				K key = null;
				List<V> values = null;

				void clearCurrent() {
					currentKey = null;
				}

				@SuppressWarnings("unchecked")
				@Override
				public boolean advance() {
					// A step counts only when the index yields a non-null key with at least one
					// value. Otherwise, and on IOException, key and values stay null, so getKey
					// and getValues throw NoSuchElementException.
					boolean hasOne = true;
					key = null;
					values = null;
					try {
						if(indexIterator.hasNext()) {
							currentKey = indexIterator.next();
							key = (K) currentKey.key;
							hasOne &= key != null;
							values = currentKey.<V> getValueList();
							hasOne &= (values.size() > 0);
						} else {
							hasOne = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						hasOne = false;
					}
					if (!hasOne) {
						clearCurrent();
					}
					return hasOne;
				}

				@Override
				public K getKey() {
					if (key == null) {
						throw new NoSuchElementException();
					}
					return key;
				}

				public List<V> getValues() {
					if (values == null) {
						throw new NoSuchElementException();
					}
					return values;
				}

				@Override
				public List<V> getValue() {
					return getValues();
				}
			};
		}
		logger.info("Creating KeyValuePairIterator non-based on the inverted index");
		// Reads blocks in list order, mapping each whole block file read-only and decoding records
		// until the mapping has no bytes left.
		return new KeyValueIterator<K, V>() {
			final Iterator<FileBlockStructure> blockIterator = blocks.iterator();
			FileBlockStructure activeBlock = null;
			ByteBufferInputStream blockStream = null;
			SerializationCache cache = new SerializationCache();
			SerializedInputStream serializedStream = null;
			Route route = new Route();
			// Replaced by a larger array when a header is longer than the current one, and reused
			// afterwards; it never shrinks.
			byte [] headerBuffer = new byte[12];
			
			K key = null;
			V value = null;

			void reset() {
				activeBlock = null;
				blockStream = null;
				serializedStream = null;
				key = null;
				value = null;
			}

			@SuppressWarnings("unchecked")
			@Override
			public boolean advance() {

				// A block is opened on the first call and whenever the current mapping is used up;
				// a block that maps to zero bytes falls through to the reset below.
				if (activeBlock == null || !blockStream.getByteBuffer().hasRemaining()) {
					if (!blockIterator.hasNext()) {
						reset();
						return false;
					}
					activeBlock = blockIterator.next();
					FileChannel channel = null;
					try {
						channel = activeBlock.getChannel();
						blockStream = new ByteBufferInputStream(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()));
						serializedStream = new SerializedInputStream(blockStream, cache);
					} catch (IOException e) {
						e.printStackTrace();
						reset();
						return false;
					}
				}

				if (blockStream.getByteBuffer().hasRemaining()) {
					try {
						// The header's total size is read first. The remaining headerSize - 4
						// bytes go into the buffer from offset 4 on, and the span 0..headerSize is
						// parsed into route, whose keyID and valueID pick the serializations for
						// the key and value that follow.
						int headerSize = NetworkUtils.readKVHeaderSize(serializedStream);
						if (headerSize > headerBuffer.length) {
							headerBuffer = new byte [headerSize];
						}
						serializedStream.readFully(headerBuffer, 4, headerSize - 4);
						NetworkUtils.readKVHeader(headerBuffer, 0, headerSize, route);
						Serialization keySerialization = cache.getSerialization(route.keyID);
						Serialization valueSerialization = cache.getSerialization(route.valueID);
						assert(keySerialization != null && valueSerialization != null);
						key = (K) keySerialization.deserialize(serializedStream);
						value = (V) valueSerialization.deserialize(serializedStream);

						return true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				reset();
				return false;
			}

			@Override
			public K getKey() {
				if (key == null) {
					throw new NoSuchElementException();
				}
				return key;
			}

			@Override
			public V getValue() {
				if (value == null) {
					throw new NoSuchElementException();
				}
				return value;
			}
		};
	}


	private <K,V> InvertedIndexIterator<K, V> createIndexIterator(SerializationCache cache) {
		return new InvertedIndexIterator<K, V>(cache);
	}
	
	/**
	 * Updates the shared status object in place and returns it. numKvs is summed over the blocks,
	 * and sizes that cannot be read are printed and skipped.
	 */
	protected FileStatus getFileStatus() {
		status.numBlocks = numBlocks;
		int nkvs = 0;
		long bytes = 0;
		for (FileBlockStructure b : blocks) {
			nkvs += b.getNumberOfKVs();
			try {
				bytes += b.size();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status.numKvs = nkvs;
		status.size = bytes;
		return status;
	}

	@InterfaceAudience.Private
	protected static class Key implements Comparable<Key> {
		public final Object key;
		public final byte [] bytes;
		public final byte valID;
		public final byte keyID;
		/**
		 * Index entry per block ID, created on the first setInBlock call.
		 */
		private Map<Integer, FileBlockStructure.Idx> blockIndexes; 
		private List values;

		@SuppressWarnings("unchecked")
		public Key(Object key, byte [] bytes, byte kID, byte valID) {
			this.key = key;
			this.bytes = bytes;
			this.keyID = kID;
			this.valID = valID;
		}

		/**
		 * Keeps the first Idx given for a block; later calls for the same block only log a
		 * warning.
		 */
		public void setInBlock(int block, FileBlockStructure.Idx idx) {
			if (block < 0 || idx == null) {
				logger.error("Either blockID < 0 or idxInfo is null");
			}
			if (blockIndexes == null) {
				blockIndexes = new ConcurrentHashMap<Integer, FileBlockStructure.Idx>();
			}
			if (!blockIndexes.containsKey(block)) {
				blockIndexes.put(block, idx);
			} else {
				logger.warn("Avoiding setting a block that was already set for key {}", key);
			}
		}

		/**
		 * Returns null, not an empty set, until setInBlock has run.
		 */
		public Set<Map.Entry<Integer, FileBlockStructure.Idx>> getBlocks () {
			if (blockIndexes != null) {
				return blockIndexes.entrySet();
			}
			return null;
		}

		public int getKeyID() {
			// Masks the signed byte to 0–255; for example, a stored -1 yields 255.
			return 0XFF & keyID;
		}

		public int getValueID() {
			return 0XFF & valID;
		}

		@Override
		public int hashCode() {
			// Uses the key object's hash when present, otherwise the hash of the bytes.
			if (key != null) {
				return key.hashCode();
			}
			return Arrays.hashCode(bytes);
		}

		// equality only compares the serialized key bytes
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Key)) {
				return false;
			}
			Key other = (Key) o;
			return Arrays.equals(this.bytes, other.bytes);
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(Key o) {
			// Uses the key object's natural order when it is Comparable. Otherwise, including a
			// null key, it compares hashCode values: hashes 7 and 12 give a negative result. Both
			// priority queues order keys this way.
			if(key == null || !(key instanceof Comparable)) {
				return Integer.valueOf(this.hashCode()).compareTo(o.hashCode());
			} else {
				return ((Comparable)key).compareTo(o.key);
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer(key.toString());
			sb.append(": ");
			return sb.toString();
		}

		@SuppressWarnings("unchecked")
		public <V>List<V> getValueList() {
			if (values == null) {
				values = new ArrayList<V>();
			}
			return (List<V>) values;
		}
	}

	@InterfaceAudience.Private
	public class FileStatus {
		public final int blockSize;
		public final int bufferSize;
		public final boolean naturalSort;
		public final boolean useIndex;
		public int numBlocks = -1;
		public int numKvs = -1;
		public long size = -1;

		private FileStatus(int blockSize, int bufferSize, boolean useIndex, boolean naturalSort) {
			this.blockSize = blockSize;
			this.bufferSize = bufferSize;
			this.useIndex = useIndex;
			this.naturalSort = naturalSort;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("filePath: ");
			sb.append(directory);
			sb.append(", file size: ");
			sb.append(size);
			sb.append(", blockSize: ");
			sb.append(blockSize);
			sb.append(", bufferSize: ");
			sb.append(bufferSize);
			sb.append(", useIndex: ");
			sb.append(useIndex);
			sb.append(", numBlocks: ");
			sb.append(numBlocks);
			sb.append(", numKvs: ");
			sb.append(numKvs);
			return sb.toString();
		}
	}

	/**
	 * Merges the inverted indexes of the blocks and returns the keys
	 * in the order of the key queue, together with their values.
	 */
	protected class InvertedIndexIterator<K, V> {
		/**
		 * Keys read but not yet returned, ordered by Key.compareTo.
		 */
		private final PriorityQueue<Key> keyQueue;
		/**
		 * Maps a deserialized key object to its queued Key, so the same key read from several
		 * blocks shares one Key and one value list.
		 */
		private final Map<Object, Key> keysByValue;
		private final AtomicBoolean exhausted = new AtomicBoolean();
		private final SerializationCache cache;
		/**
		 * Smallest key read in the latest fillQueue round. next returns a key only when it is
		 * ordered strictly below this one.
		 */
		private Key threshold;
		private DataInputStream[] idxStreams;
		private InputStream[] dataStreams;
		/**
		 * Index entries still unread for each stream slot.
		 */
		private int[] remainingKs;
		private ByteBufferInputStream keyStream = null;
		private SerializedInputStream keySerializedStream = null;

		public InvertedIndexIterator(SerializationCache cache) {
			this.keyQueue = new PriorityQueue<Key>();
			this.keysByValue = new HashMap<Object, Key>();
			this.cache = cache;
			logger.info("Getting DIS for {} blocks", blocks.size());
			int numBlocks = blocks.size();
			this.idxStreams = new DataInputStream[numBlocks];
			this.dataStreams = new InputStream[numBlocks];
			this.remainingKs = new int[numBlocks]; 
			int index = 0;
			// Blocks with no KVs or with a missing stream are skipped, and the used slots are
			// packed from 0. The arrays keep the full block count, so trailing slots stay null
			// with remainingKs 0, which fillQueue skips.
			for (FileBlockStructure block : blocks) {
				if (block.getNumberOfKVs() <= 0) {
					logger.info("Skipping block {} since doesn't have KVs", block);
					continue;
				}
				InputStream idx = block.getIdxInputStream();
				InputStream dataIn = block.getInputStream();
				if (idx != null && dataIn != null) {
					this.idxStreams[index] = new DataInputStream(idx);
					this.dataStreams[index] = dataIn;
					this.remainingKs[index] = block.getNumberOfKs();
					index++;
				} else {
					logger.warn("DataInputStream for block {} is null", block);
				}
			}
		}

		@SuppressWarnings("unchecked")
		private boolean fillQueue() throws IOException {
			if (exhausted.get()) {
				return false;
			}
			boolean hasMore = false;
			threshold = null;
			for (int i = 0; i < idxStreams.length; i++) {

				DataInputStream idx = idxStreams[i];
				InputStream dataIn = dataStreams[i];
				if (remainingKs[i] <= 0) {
					logger.info("Done with block {}", i);
					continue;
				}

				FileBlockStructure.Idx idxInfo = new FileBlockStructure.Idx();
				Key key;
				K keyTyped = null;
				idxInfo.read(idx);

				keyStream = new ByteBufferInputStream(idxInfo.key);
				keySerializedStream = new SerializedInputStream(keyStream, cache); 
				// The IDs stored in the index entry pick the serializations for its key bytes and
				// for its values.
				Serialization keySerialization = cache.getSerialization(idxInfo.keyID);
				Serialization valueSerialization = cache.getSerialization(idxInfo.valID);
				try {
					keyTyped = (K) keySerialization.deserialize(keySerializedStream);
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}

				if ((key = (Key) keysByValue.get(keyTyped)) == null) {
					key = new Key(keyTyped, idxInfo.key, idxInfo.keyID, idxInfo.valID);
					keysByValue.put(keyTyped, key);
					keyQueue.offer(key);
				}

				// Keeps the smallest key of this round; for example, reading a from block 0 and b
				// from block 1 leaves the threshold at a.
				if (!(threshold == null || (threshold.equals(key)) || key.compareTo(threshold) >= 0)) {
					threshold = key;
				} else if (threshold == null) {
					// Only for the 1st iteration
					threshold = key;
				}

				List list = key.getValueList();

				// Each entry's values take idxInfo.length bytes, placed directly after the
				// previous entry's values in the data file. Reads go on until the entry is whole; a
				// short read at the end of the file is logged, and the limit is cut so that only the
				// bytes actually read are decoded.
				ByteBufferInputStream dataBlockBuffer = new ByteBufferInputStream((int) idxInfo.length);
				byte [] blockBuffer = dataBlockBuffer.getByteBuffer().array();
				int nread = IOUtils.read(dataIn, blockBuffer);
				if (nread != idxInfo.length) {
					logger.warn("# of read bytes {} from block is different from expected {}", nread, idxInfo.length);
				}
				if (nread > 0) {
					dataBlockBuffer.getByteBuffer().limit(nread);
				}

				SerializedInputStream dataStream = new SerializedInputStream(dataBlockBuffer, cache);
				while (dataBlockBuffer.getByteBuffer().hasRemaining()) {
					list.add(valueSerialization.deserialize(dataStream));
				}
				remainingKs[i]--;
				if(!hasMore) {
					hasMore = true;
				}
			}
			if (!hasMore) {
				exhausted.set(true);
			}
			logger.info("Threshold: {}", threshold);
			return hasMore;
		}

		/**
		 * Reads a round only when the queue is empty. Returns true if a key was already queued or
		 * the round read anything.
		 */
		public boolean hasNext() throws IOException {
			Key key = keyQueue.peek();
			boolean hasMore = false;
			if (key == null) {
				hasMore = fillQueue();
			}
			return (key != null | hasMore);
		}

		/**
		 * The inverted-index writer stores each block's entries in queue order. Take block 0 with
		 * a, c and block 1 with b, c. Round one reads a and b, setting the threshold to a. The
		 * top, a, is not below a, so round two reads c from both blocks into one Key and sets the
		 * threshold to c. The next calls return a, then b. For c, no round reads anything, so the
		 * loop breaks and c is polled with the values from both blocks.
		 */
		public Key next() throws IOException {

			Key key = null;
			Key top = null ;
			do {
				top = keyQueue.peek();
				// Another round is read when no round has run yet, the queue is empty, or the top
				// is not below the threshold.
				if (threshold == null || top == null || top.compareTo(threshold) >= 0) {
					if (!fillQueue()) {
						break;
					}
				} else {
					key = keyQueue.poll();
					keysByValue.remove(top.key);
					break;
				}
			} while(true);

			if (key != null) {
				return key;
			}
			// if we exited the loop, get the top
			if (top != null) {
				key = keyQueue.poll();
				keysByValue.remove(top);
			}
			return key;
		}
	} // end iterator class
} // end file structure class
