/*
 * Base class for record readers that work on byte buffers. It holds the configurable sizes of the
 * read buffer and the pull buffers, and accepts only ByteReaderProvider providers and any framer.
 * Its inner per-partition reader fills a read buffer through a PartitionReader and tracks where
 * the current record starts and ends. When a record does not fit, it compacts the buffer into a
 * spare of equal size or doubles it. It also pools pull buffers keyed by get-operation id;
 * getValue and retrieve are stubs returning -1 and null.
 */
package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.PartitionReader;
import cn.com.nordeno.yita.resource.ReaderProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字节流记录读取器。
 * 
 *
 */
@InterfaceAudience.Public
public abstract class AbstractByteRecordReader<K, V> implements ByteRecordReader<K, V> {

	/**
	 * 默认缓冲区容量 64 * 1024 = 65536
	 */
	public static final int DEFAULT_BUFFER_CAPACITY = 64 * 1024;

	/**
	 * 默认拉数据容量 4*1024 = 4096
	 */
	public static final int DEFAULT_PULL_BUFFER_CAPACITY = 4 * 1024;

	private static final Logger logger = LoggerFactory.getLogger(AbstractByteRecordReader.class);

	/**
	 * This size is read only when a partition reader is constructed, so changing it later affects
	 * only readers created afterwards.
	 */
	private int bufferSize = DEFAULT_BUFFER_CAPACITY;
	private int pullBufferSize = DEFAULT_PULL_BUFFER_CAPACITY;

	public AbstractByteRecordReader() {
	}

	/**
	 * 构造方法，完成缓冲区容量初始化
	 * 
	 * @param bufferSize 缓冲区初始容量
	 */
	public AbstractByteRecordReader(int bufferSize) {
		// Zero and negative sizes are rejected, here and in both setters.
		if (bufferSize <= 0) {
			throw new IllegalArgumentException();
		}
		this.bufferSize = bufferSize;
	}

	@Override
	public boolean isCompatibleReaderProvider(ReaderProvider<ByteBuffer, K, V> provider) {
		return provider instanceof ByteReaderProvider;
	}

	@Override
	public boolean isCompatibleFramer(Framer<? super ReaderProvider<ByteBuffer, K, V>> framer) {
		return true;
	}

	/**
	 * 获取缓冲区容量
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * 设置缓冲区容量
	 */
	public void setBufferSize(int bufferSize) {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException();
		}
		this.bufferSize = bufferSize;
	}

	/**
	 * 获取拉取数据容量
	 */
	public int getPullBufferSize() {
		return pullBufferSize;
	}

	/**
	 * 设置拉取数据容量
	 */
	public void setPullBufferSize(int bufferSize) {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException();
		}
		this.pullBufferSize = bufferSize;
	}

	/**
	 * 分区字节流记录读取器
	 * 
	 */
	@InterfaceAudience.Private
	public abstract class AbstractPartitionByteRecordReader implements PartitionByteRecordReader<K, V> {

		//  拉取模式的缓冲区信息
		private final ConcurrentHashMap<Integer, ByteBuffer> pullBuffers = new ConcurrentHashMap<>();

		private final ConcurrentLinkedQueue<ByteBuffer> freeBuffers = new ConcurrentLinkedQueue<>();

		// 读取缓冲区及当前记录位置
		protected boolean read = true;
		protected ByteBuffer byteBuffer;
		/**
		 * startRecord is the index of the current record's first byte in byteBuffer, and endRecord
		 * is the index of the delimiter that ends it. Both are -1 before begin and after flush.
		 */
		protected int startRecord = -1;
		protected int endRecord = -1;
		/**
		 * The spare buffer has the same capacity as byteBuffer, so compaction can swap the two
		 * without allocating.
		 */
		private ByteBuffer spareBuffer;

		public AbstractPartitionByteRecordReader() {
			this.byteBuffer = ByteBuffer.allocate(getBufferSize());
			this.spareBuffer = ByteBuffer.allocate(getBufferSize());
		}

		@Override
		public boolean begin(FragmentInfo fragmentInfo) throws IOException {
			read = true;
			startRecord = 0;
			return true;
		}

		/**
		 * The start position is saved before reading. Once bytes are read, flip sets the limit to
		 * the end of the new data, and restoring the position resumes scanning where it stopped.
		 * For example, position 10 plus 50 new bytes gives a limit of 60 and a position of 10.
		 */
		@Override
		public int read(PartitionReader<ByteBuffer, K, V> pReader) throws IOException {
			if (read) {
				final int startPos = byteBuffer.position();
				final int nRead = pReader.read(byteBuffer);
				if (nRead != 0) {
					byteBuffer.flip();
				}
				byteBuffer.position(startPos);
				return nRead;
			} else {
				return -1;
			}
		}

		@Override
		public void flush(DedicatedFlow<K, V> f) throws IOException {
			// Buffered bytes and record markers are discarded, so nothing from before the flush is
			// seen again.
			byteBuffer.clear();
			read = true;
			startRecord = -1;
			endRecord = -1;
		}

		@Override
		public int getValue(PartitionReader<ByteBuffer, K, V> pReader, K key, int getId) throws IOException {
			return -1;
		}

		@Override
		public V retrieve(K key, int getId) throws IOException {
			return null;
		}

		/**
		 * There are three cases. If the limit is below capacity, the limit is raised to capacity.
		 * With capacity 8, limit 8 and startRecord 5, the 3 bytes of the partial record move to
		 * the front of the spare buffer and the two buffers swap. With startRecord 0, the capacity
		 * doubles to 16 and the spare buffer is resized to match. In every case the position ends
		 * just after the kept bytes, ready for the next read.
		 */
		protected void growBuffer() {
			final int posWr = byteBuffer.limit();
			final int capacity = byteBuffer.capacity();
			final int bufferUsed = posWr - startRecord;
			if (capacity > posWr) {
				byteBuffer.limit(capacity);
			} else if (bufferUsed < capacity) {
				byteBuffer.position(startRecord);
				spareBuffer.put(byteBuffer);
				final ByteBuffer tmp = byteBuffer;
				byteBuffer = spareBuffer;
				spareBuffer = tmp;
				spareBuffer.clear();
				startRecord = 0;
			} else {
				final int newSize = byteBuffer.capacity() * 2;
				final ByteBuffer tmp = ByteBuffer.allocate(newSize);
				spareBuffer = ByteBuffer.allocate(newSize);
				byteBuffer.position(startRecord);
				tmp.put(byteBuffer);
				startRecord = 0;

				byteBuffer = tmp;
			}
		}

		/**
		 * 获取拉取数据缓冲区
		 */
		protected ByteBuffer getPullBuffer(int getId) {
			// put returning an existing entry means the id was registered between the get and the
			// put, and this is reported as an internal error.
			ByteBuffer pullBuffer = pullBuffers.get(getId);
			if (pullBuffer == null) {
				pullBuffer = freeBuffers.poll();
				if (pullBuffer == null) {
					pullBuffer = ByteBuffer.allocate(getPullBufferSize());
				}

				if (pullBuffers.put(getId, pullBuffer) != null) {
					final String msg = "Buffer for get operation " + getId + " already exists";
					logger.error("Internal error: " + msg);
					throw new IllegalStateException(msg);
				}
			}
			return pullBuffer;
		}

		/**
		 * A null buffer is ignored. Released buffers keep their capacity, so a buffer reused from
		 * the pool may be larger than the pull size.
		 */
		protected void releasePullBuffer(int getId, ByteBuffer buffer) {
			if (buffer != null) {
				buffer.clear();
				if (pullBuffers.remove(getId) == null) {
					final String msg = "Buffer for get operation " + getId + " already released";
					logger.error("Internal error: " + msg);
					throw new IllegalStateException(msg);
				}

				freeBuffers.add(buffer);
			}
		}

		/**
		 * The new buffer has double the capacity, and bytes 0 up to the old position are copied,
		 * so writing continues at the same position. For example, a 4096-byte buffer becomes 8192
		 * bytes. The old buffer's position is restored, and null input returns null.
		 */
		protected ByteBuffer growPullBuffer(int getId, ByteBuffer buffer) {
			ByteBuffer newBuffer = null;
			if (buffer != null) {
				final int pos = buffer.position();
				final int newCapacity = buffer.capacity() * 2;
				newBuffer = ByteBuffer.allocate(newCapacity);
				buffer.position(0);
				newBuffer.put(buffer);

				if (pullBuffers.replace(getId, newBuffer) == null) {
					final String msg = "Buffer for get operation " + getId + " not present";
					logger.error("Internal error: " + msg);
					throw new IllegalStateException(msg);
				}
				buffer.position(pos);
			}
			return newBuffer;
		}
	}

}
