/*
 * Splits the byte stream into records at any of a set of delimiter bytes. The partition reader
 * scans from the buffer's position and, at each delimiter, asks the subclass for the value of the
 * bytes since startRecord and for a key, then pushes the pair to the flow. After the scan it calls
 * growBuffer so that the unfinished tail fits the next read. A helper decodes a byte range as
 * UTF-8.
 */
package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字节流记录读取器实现。按分隔符切分记录
 * 
 *
 */
@InterfaceAudience.Public
public abstract class DelimitedRecordReader<K, V> extends AbstractByteRecordReader<K, V> {

	protected static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	private static final Logger logger = LoggerFactory.getLogger(DelimitedRecordReader.class);

	/**
	 * The array is stored as given, not copied, so later changes to it by the caller change which
	 * bytes are treated as delimiters.
	 */
	private final byte[] delimiters;

	/**
	 * 构造方法
	 */
	public DelimitedRecordReader(byte[] delimiters) {
		this.delimiters = delimiters;
	}

	protected boolean isDelimiter(byte b) {
		for (byte d : delimiters) {
			if (b == d) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 分区字节流记录读取器实现
	 */
	@InterfaceAudience.Private
	public abstract class PartitionReaderDelimited extends AbstractByteRecordReader<K, V>.AbstractPartitionByteRecordReader {

		/**
		 * Malformed or unmappable input is replaced with the replacement character instead of
		 * failing. Each partition reader has its own decoder.
		 */
		private final CharsetDecoder decoder = DEFAULT_CHARSET.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);

		@Override
		public void produce(DedicatedFlow<K, V> f) throws IOException {
			// For example, with the bytes "ab\ncd" and startRecord 0, the newline leaves the
			// position at 3, so endRecord is 2. The record "ab" (bytes 0 to 1) is pushed and
			// startRecord becomes 3, leaving "cd" for growBuffer to keep.
			while (byteBuffer.hasRemaining()) {
				final byte b = byteBuffer.get();
				if (isDelimiter(b)) {
					endRecord = byteBuffer.position() - 1;
					// Adjacent delimiters give an empty range, which is skipped instead of pushed.
					if (endRecord - startRecord > 0) {
						try {
							final V value = getRecordValue(startRecord, endRecord, byteBuffer, getValueBuffer());
							final K key = getRecordKey();
							f.push(key, value);
						} catch (IOException e) {
							logger.debug("Error {}: {}", e);
							throw e;
						}
					}
					startRecord = byteBuffer.position();
				}
			}
			growBuffer();
		}

		protected abstract V getRecordValue(int start, int end, ByteBuffer byteBuffer, Buffer buffer)
				throws IOException;

		protected abstract Buffer getValueBuffer();

		protected abstract Buffer getPullValueBuffer();

		protected abstract void releasePullValueBuffer(Buffer buffer);

		protected abstract K getRecordKey();

		/**
		 * The buffer is limited to the range from start to end. Decoding repeats while the char
		 * buffer overflows, so records longer than the char buffer are joined chunk by chunk. The
		 * caller's position and limit are restored afterwards.
		 */
		protected String getUtf8RecordValue(int start, int end, ByteBuffer byteBuffer, Buffer buffer) {
			final int oldLimit = byteBuffer.limit();
			final int oldPos = byteBuffer.position();
			final CharBuffer charBuffer = (CharBuffer) buffer;
			byteBuffer.position(start);
			byteBuffer.limit(end);
			CoderResult result = decoder.decode(byteBuffer, charBuffer, false);
			charBuffer.flip();
			String readValue = charBuffer.toString();
			charBuffer.clear();
			while (result.isOverflow()) {
				result = decoder.decode(byteBuffer, charBuffer, false);
				charBuffer.flip();
				readValue += charBuffer.toString();
				charBuffer.clear();
			}

			byteBuffer.limit(oldLimit);
			byteBuffer.position(oldPos);
			return readValue;
		}
	}
}
