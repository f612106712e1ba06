package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.PartitionReader;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.bytes.ByteReaderProvider;
import cn.com.nordeno.yita.resource.bytes.DelimitedRecordReader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file record reader for delimited records.
 *
 * @param <K> key type
 * @param <V> value type
 */
@InterfaceAudience.Public
public abstract class DelimitedFileRecordReader<K, V>
	extends DelimitedRecordReader<K, V>
	implements FileByteRecordReader<K, V>
{

	/**
	 * SLF4J Logger
	 */
	private static final Logger logger =
		LoggerFactory.getLogger(DelimitedFileRecordReader.class);

	/**
	 * Constructor.
	 *
	 * @param delimiters delimiters
	 */
	public DelimitedFileRecordReader(byte [] delimiters)
	{
		super(delimiters);
	}

	@Override
	public boolean isCompatibleReaderProvider(
		ReaderProvider<ByteBuffer, K, V> readerProvider)
	{
		// The provider must be file-backed and also pass the checks of the delimited byte reader.
		return (readerProvider instanceof FileStatusProvider)
			   && super.isCompatibleReaderProvider(readerProvider);
	}

	@Override
	public boolean isCompatibleFramer(
		Framer<? super ReaderProvider<ByteBuffer, K, V>> framer)
	{
		// The framer's fragments must be file fragments, because begin and getValue cast to
		// FileFragmentInfo.
		return FileFragmentInfo.class.isAssignableFrom(
			framer.getFragmentInfoClass()) && super.isCompatibleFramer(framer);
	}

	@Override
	public long getAlignedFragmentLength(int sourceId, long currentOffset,
										 long currentFragmentLength,
										 long fileSize,
										 ReaderProvider<ByteBuffer, ?, ?> readerProvider)
		throws IOException
	{
		// A fragment that already reaches the end of the file has no following record to finish,
		// so its length stays as it is.
		if (currentOffset + currentFragmentLength >= fileSize)
		{
			logger.trace("Final fragment: sourceId={} fileSize={} currentOffset={} " +
						 "currentFragmentLength={}", sourceId, fileSize, currentOffset,
						 currentFragmentLength);
			return currentFragmentLength;
		}

        long adjustedLength = currentFragmentLength;
		assert readerProvider instanceof ByteReaderProvider;
		final ByteReaderProvider<?, ?> byteReaderProvider =
			(ByteReaderProvider<?, ?>) readerProvider;

		ByteBuffer buffer = ByteBuffer.allocate(getBufferSize());
		// Scanning starts at the fragment's last byte. If that byte is a delimiter, bufferOffset
		// is 0 and the length is unchanged. Example: offset 0, length 100, next delimiter at byte
		// 105: the scan starts at 99, the delimiter is found at index 6, and the result is 106
		// (bytes 0..105).
		long fileOffset = currentOffset + (currentFragmentLength - 1);
		long initialOffset = fileOffset;

		int totalBytes = readBufferWithRetry(sourceId, fileOffset, byteReaderProvider, buffer);
		buffer.flip();
		logger.trace("AlignFragment - totalBytes read={} : sourceId={} fileSize={} fileOffset={} " +
				"currentOffset={} currentFragmentLength={}", totalBytes, sourceId, fileSize, fileOffset,
				currentOffset, currentFragmentLength);

		// Every retry read nothing, so the fragment is not extended.
		if (totalBytes == 0) return adjustedLength;

		long bufferOffset = -1;
		while (bufferOffset < 0)
		{
			while (buffer.hasRemaining())
			{
				if (isDelimiter(buffer.get()))
				{
					bufferOffset = buffer.position() - 1;
					logger.trace("Delimiter found: bufferOffset {}", bufferOffset);
					break;
				}
			}

			if (bufferOffset > -1)
			{
				adjustedLength += bufferOffset;
				logger.trace("Adjusted length={} original length={}", adjustedLength, currentFragmentLength);
				break;
			}
            else
			{
				// Didn't find the delimiter in the current buffer, continue looking in
				// the next buffer. Check for the end of the file and return.
                if (fileOffset == initialOffset)
                {
                    // The first buffer's byte 0 is already inside the fragment. Example: 4096
                    // bytes read from byte 99 add only 4095, giving length 4195, or bytes 0..4194.
                    // After each step adjustedLength equals fileOffset - currentOffset + 1, so a
                    // delimiter at index k of the next buffer ends the fragment exactly on it.
                    totalBytes--;
                }
				adjustedLength += totalBytes;
				// The extension has reached the end of the file. The file's last byte ends the
				// final record anyway, so no delimiter is needed.
				if (currentOffset + adjustedLength >= fileSize)
				{
					logger.trace("Final fragment:: sourceId={} fileSize={} currentOffset={} " +
							 "currentFragmentLength={} adjustedLength={}", sourceId, fileSize,
							 currentOffset, currentFragmentLength, adjustedLength);
					break;
				}

				logger.trace("Delimiter not found, reading another buffer from the file. currentOffset={} " +
						"fileOffset={} currentFragmentLength={} adjustedLength={} totalBytes={}",
						currentOffset, fileOffset, currentFragmentLength, adjustedLength,
						totalBytes);
				buffer.clear();
				fileOffset += totalBytes;
				//get another buffer from the file
				totalBytes = readBufferWithRetry(sourceId, fileOffset, byteReaderProvider, buffer);
				// 0 means the retries ran out. A negative count is also logged. Either way the
				// length found so far is returned.
				if (totalBytes <= 0)
				{
					//no more data
					if (totalBytes < 0) {
						logger.warn("Unexpected end of file encountered during fragment alignment. sourceId={} offset={} fileSize={} adjustedLength={}",
								sourceId, fileOffset, fileSize, adjustedLength);
					}
					break;
				}
				buffer.flip();
				logger.trace("New buffer: currentOffset={} fileOffset={} currentFragmentLength={} adjustedLength={} totalBytes={}",
						currentOffset, fileOffset, currentFragmentLength, adjustedLength, totalBytes);
			}
		}
		return adjustedLength;
	}

	/**
	 * A zero-byte read is retried up to 100 times with a 100 ms sleep between tries, so it waits
	 * about 10 s before returning 0. A negative count is returned at once. An interrupted sleep
	 * restores the interrupt status and throws InterruptedIOException.
	 */
	private int readBufferWithRetry(int sourceId, long fileOffset,
									ByteReaderProvider<?, ?> byteReaderProvider,
									ByteBuffer buffer)
		throws IOException {

			final int maxRetries = 100;
			int tries = 0;
			int totalBytes = 0;
			while (totalBytes == 0 && tries < maxRetries)
			{
				totalBytes = byteReaderProvider.readBuffer(sourceId, fileOffset, buffer);
				if (totalBytes == 0)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("Interrupted while waiting for data");
					}
					tries++;
				}
			}
			return totalBytes;
	}

	public abstract class PartitionFileReaderDelimited
			extends DelimitedRecordReader<K, V>.PartitionReaderDelimited {
		/**
		 * Map of requestIds to FileFragmentInfos
		 */
		private final ConcurrentHashMap<Integer, FileFragmentInfo> pullFragmentInfos =
				new ConcurrentHashMap<Integer, FileFragmentInfo>();

		/**
		 * The current fragment
		 */
		protected FileFragmentInfo fragmentInfo = null;

		/**
		 * Current file position
		 */
		private long currentPosition = -1;

		/**
		 * Record offset in the file
		 */
		private long recordStart = -1;

		/**
		 * File position of the last byte of the fragment
		 */
		private long endOffset = -1;

		/**
		 * Global offset of the current record
		 */
		private long currentFileOffset = -1;

		public PartitionFileReaderDelimited() {
			super();
		}

		@Override
		public boolean begin(FragmentInfo pfragmentInfo) throws IOException
		{

			if (pfragmentInfo == null) {
				read = false;
				return read;
			}

			if (!(pfragmentInfo instanceof FileFragmentInfo))
				throw new IllegalArgumentException();

			fragmentInfo = (FileFragmentInfo) pfragmentInfo;
			// A zero-length fragment (an empty file) is exhausted from the start, so read() returns -1.
			read = fragmentInfo.getLength() > 0;
			// The first fill stops at the fragment length when the fragment is smaller than the
			// buffer. The int cast cannot overflow because the length is below the capacity.
			if (byteBuffer.capacity() > fragmentInfo.getLength()) {
				byteBuffer.limit((int) fragmentInfo.getLength());
			}

			//
			// Initialize the record start to 0 if the fragment offset is 0.
			//
			currentPosition = fragmentInfo.getOffset();
			// endOffset is inclusive: the file position of the fragment's last byte.
			endOffset = fragmentInfo.getOffset() + fragmentInfo.getLength() - 1;
			// Only a fragment at file start begins on a record. Other fragments leave startRecord
			// at -1 until their first delimiter, so the leading partial record is skipped. The
			// previous fragment reads past its end to finish that record.
			if (fragmentInfo.getOffset() == 0) {
				startRecord = 0;
				recordStart = 0;
			}

			return true;
		}

		@Override
		public void produce(DedicatedFlow<K, V> flow)
				throws IOException {
			final long lastFileByte = fragmentInfo.getFileSize() - 1;
			final long globalOffset = fragmentInfo.getGlobalOffset();

			while (byteBuffer.hasRemaining()) {
				final byte b = byteBuffer.get();
				final boolean isDelimiter = isDelimiter(b);

				// The file's last byte closes a record even when the file has no trailing
				// delimiter.
				if (isDelimiter || currentPosition == lastFileByte) {
					if (startRecord != -1) { // -1 until the first
						// delimiter is found
						// Exclude any delimiter characters because it has already been checked
						//
						endRecord = byteBuffer.position();
						if (isDelimiter) endRecord--;

						//
						// Eliminate any zero length records.
						//
						if (endRecord - startRecord > 0) {
							// recordStart is the position of the delimiter before the record, or 0
							// at file start, so 1 is added to step past it. Example: fragment
							// offset 1000, globalOffset 5000, delimiter at 1020: record global
							// offset 5021.
							currentFileOffset = recordStart - fragmentInfo.getOffset() + globalOffset;
							if (recordStart != 0) currentFileOffset += 1;
							final V value =
									getRecordValue(startRecord, endRecord, byteBuffer,
											getValueBuffer());
							flow.push(getRecordKey(), value);
						}
						// A record that ends past endOffset is the one straddling the boundary.
						// This fragment owns it, and reading stops after pushing it. A delimiter
						// exactly at endOffset does not stop reading, so the record after it is
						// read here too.
						if (currentPosition > endOffset) {
							read = false;
							return;
						}
					}
					startRecord = byteBuffer.position();
					recordStart = currentPosition;
				}

				// No delimiter was found anywhere in the fragment, so it lies inside a record
				// owned by an earlier fragment and nothing is pushed.
				if (startRecord == -1 && currentPosition == endOffset) {
					read = false;
					return;
				}

				// just in case the fragment ends on a delimiter
				if (isDelimiter && currentPosition == endOffset + 1) {
					read = false;
					return;
				}

				currentPosition++;
			}

			// A record is still open, so the buffer goes to growBuffer instead of being cleared.
			// read stays true so produce is called again.
			if (startRecord >= 0) {
				growBuffer();
			} else {
				byteBuffer.clear();
			}
			read = true;
		}

		protected long getCurrentFileOffset() {
			return currentFileOffset;
		}

		/**
		 * getValue must run before retrieve for the same requestId, because it caches the fragment
		 * that retrieve needs.
		 */
		@Override
		public int getValue(PartitionReader<ByteBuffer, K, V> partitionReader,
							K key, int requestId) throws IOException {
			FileFragmentInfo pullFragmentInfo = lookupFragmentInfo(partitionReader, key,
					requestId);
			final ByteBuffer buffer = getPullBuffer(requestId);

			// Clip the buffer to the bounds of the fragment.
			// We have to extend the limit when the value is returned.
			if (buffer.capacity() > pullFragmentInfo.getLength()) {
				buffer.limit((int) pullFragmentInfo.getLength());
				DelimitedFileRecordReader.logger.trace(
						"RequestId {} key {}: buffer capacity {} is greater than "
								+ "fileFragment size {}, new buffer limit {}",
						requestId,
						key,
						buffer.capacity(),
						pullFragmentInfo.getLength(),
						buffer.limit());
			}

			final int position = buffer.position();
			final int returnValue = partitionReader.getValue(buffer, key);
			// The position is restored after the flip so retrieve scans from the same place.
			if (returnValue != 0) {
				buffer.flip();
			}
			// Restore the original buffer characteristics.
			buffer.position(position);

			return returnValue;
		}

		@Override
		public V retrieve(K key, int requestId) throws IOException {
			final FileFragmentInfo pullFragmentInfo = getPullFragmentInfo(requestId);
			if (pullFragmentInfo == null) {
				throw new IOException("The getValue method must be "
						+ "called prior to retrieve method.");
			}
			boolean release = true;

			final ByteBuffer buffer = getPullBuffer(requestId);
			final Buffer decodeBuffer = getPullValueBuffer();

			V result = null;
			int recordStart = 0;
			int endRecord = -1;
			final long endOffset = pullFragmentInfo.getOffset() +
					pullFragmentInfo.getLength() - 1;
			final long lastFileByte = pullFragmentInfo.getFileSize() - 1;
			final long startOffset = findOffsetForPullKey(key, pullFragmentInfo);
			// The buffer's current byte is mapped to its file position so it can be compared with
			// endOffset and lastFileByte.
			long currentPosition = startOffset + buffer.position();
			final long tempOffset = currentPosition;

			try {
				while (buffer.hasRemaining()) {
					final byte b = buffer.get();
					final boolean isDelimiter = isDelimiter(b);

					// Split on the last file byte as we know its a delimiter boundary.
					if (isDelimiter || currentPosition == lastFileByte) {
						endRecord = buffer.position();
						// Exclude any delimiter characters because it has already been checked
						if (isDelimiter) endRecord--;

						//
						// Eliminate any zero length records.
						//
						if (endRecord - recordStart > 0) {
							result = getRecordValue(recordStart, endRecord,
									buffer, decodeBuffer);
							break;
						}
						recordStart = buffer.position();
					}

					// This only logs that the value runs past the fragment; scanning goes on to
					// the record's end.
					if (currentPosition == endOffset) {
						DelimitedFileRecordReader.logger.trace(
								"RequestId {} Key {}: Split value at {}, reading "
										+ "beyond {}. {}",
								requestId, key, tempOffset, endOffset, pullFragmentInfo);
					}

					currentPosition++;
				}

				// If we reached the end of the buffer before the value was found
				// grow buffer and throw an exception
				if (result == null) {
					// The pull buffer is kept for the retry rather than released.
					// BufferUnderflowException tells the caller that more data is needed. A full
					// buffer is grown first, and the limit is reopened to capacity.
					release = false;
					if (buffer.position() == buffer.capacity()) {
						DelimitedFileRecordReader.logger.trace(
								"Value for requestId {} key {} not found in "
										+ "buffer of {} bytes, expanding buffer",
								requestId, key, buffer.capacity());
						growPullBuffer(requestId, buffer);
					}

					//make sure limit is set to capacity
					if (buffer.limit() < buffer.capacity()) {
						buffer.limit(buffer.capacity());
						DelimitedFileRecordReader.logger.trace(
								"Value for requestId {} key {} not found, reset limit. "
										+ "capacity {} limit {} remaining {}",
								requestId, key, buffer.capacity(),
								buffer.limit(), buffer.remaining());
					}

					throw new BufferUnderflowException();
				}

				return result;
			} finally {
				// Any exception other than the underflow above still releases the pull buffer and
				// the cached fragment. The value buffer is released on every path.
				if (release) {
					pullFragmentInfos.remove(requestId);
					releasePullBuffer(requestId, buffer);
				}
				releasePullValueBuffer(decodeBuffer);
			}
		}

		protected abstract long findOffsetForPullKey(K key,
													 FileFragmentInfo fragmentInfo);

		/**
		 * Look up the FileFragmentInfo for a pull request, caching it by request id.
		 *
		 * @param partitionReader the partition reader to resolve the key with
		 * @param key the key
		 * @param requestId the pull request id
		 * @return the fragment information
		 * @throws IOException when no fragment is found for the key
		 */
		private FileFragmentInfo lookupFragmentInfo(
				PartitionReader<ByteBuffer, K, V> partitionReader, K key,
				int requestId) throws IOException {
			FileFragmentInfo pullFragmentInfo = pullFragmentInfos.get(
					Integer.valueOf(requestId));
			if (pullFragmentInfo == null) {
				pullFragmentInfo =
						(FileFragmentInfo) partitionReader.getFragmentForKey(key);
				// put returning an earlier entry means the same requestId was cached concurrently.
				if (pullFragmentInfo != null &&
						pullFragmentInfos.put(requestId, pullFragmentInfo) != null) {
					final String s =
							"FragmentInfo for pull operation " + requestId + " already exists";
					DelimitedFileRecordReader.logger.error("Internal error: " + s);
					throw new IllegalStateException(s);
				}
			}
			if (pullFragmentInfo == null) {
				throw new IOException("Unable to find a file using the offset (key) "
						+ "specified.");
			}
			return pullFragmentInfo;
		}

		/**
		 * Get the cached fragment information for a pull request.
		 *
		 * @param requestId the pull request id
		 * @return the fragment information, or null if none was looked up
		 */
		private FileFragmentInfo getPullFragmentInfo(int requestId) {
			return pullFragmentInfos.get(requestId);
		}

	}

}
