package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.PartitionReader;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.bytes.AbstractByteRecordReader;
import cn.com.nordeno.yita.resource.file.FileByteRecordReader;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for implementing {@link FileByteRecordReader} readers that work on encoded character
 * data. Subclasses of this abstract class can process a chunk of data in progress via the
 * character buffer just as easily as processing a contiguous chunk of stream or fragment data.
 * 
 * @param <K>
 *            type of key to read the data from
 * @param <V>
 *            type of value to read the data from
 */
@InterfaceAudience.Private
public abstract class CharDataRecordReader<K, V> extends AbstractByteRecordReader<K, V>
    implements FileByteRecordReader<K, V> {

  /**
   * Default size of 4096, counted in bytes for the read buffer and in chars for the decode buffer.
   */
  public static final int DEFAULT_BUFFER_CAPACITY = 4 * 1024;

  final static Logger logger = LoggerFactory.getLogger(CharDataRecordReader.class);

  private Charset charset;
  private int bufferCapacity;

  /**
   * Create a producer using the default charset and default buffer size.
   */
  public CharDataRecordReader() {
    this(Charset.defaultCharset(), DEFAULT_BUFFER_CAPACITY);
  }

  /**
   * Create a producer using the default charset and the specified buffer size.
   */
  public CharDataRecordReader(final int bufferCapacity) {
    this(Charset.defaultCharset(), bufferCapacity);
  }

  /**
   * Create a producer using the default buffer capacity.
   * 
   * @param charset
   *          as identified by {@code Charset.defaultCharset())} or
   *          {@code Charset.forName(String}.
   */
  public CharDataRecordReader(final Charset charset) {
    this(charset, DEFAULT_BUFFER_CAPACITY);
  }

  /**
   * 
   * @param charset
   *          as identified by {@code Charset.defaultCharset())} or
   *          {@code Charset.forName(String}.
   * 
   * @param bufferCapacity
   *          size of the buffer to use for the incoming data block processing.
   */
  public CharDataRecordReader(final Charset charset, final int bufferCapacity) {
    // Checked here so every partition reader can build its buffers and decoder without further
    // checks.
    if (charset == null || bufferCapacity <= 0) {
      throw new IllegalArgumentException();
    }
    this.charset = charset;
    this.bufferCapacity = bufferCapacity;
  }

  /**
   * Get the buffer capacity for this reader.
   */
  public int getBufferCapacity() {
    return bufferCapacity;
  }

  /**
   * Set the buffer capacity for this reader. Note that this method should NOT be called while this
   * reader has outstanding {@link PartitionReader} instances in operation.
   * 
   * @param bufferCapacity
   *          the size of the buffer; must be greater than 0.
   */
  public void setBufferCapacity(int bufferCapacity) {
    if (bufferCapacity <= 0) {
      throw new IllegalArgumentException();
    }
    this.bufferCapacity = bufferCapacity;
  }

  /**
   * Get the charset used for decoding the incoming data stream.
   * 
   * @return the charset.
   */
  public Charset getCharset() {
    return charset;
  }

  /**
   * Set the charset used for decoding the incoming data stream. Note that this method should NOT be
   * called while this reader has outstanding {@link PartitionReader} instances in operation.
   * 
   * @param charset
   *          the charset to use when decoding the incoming stream.
   */
  public void setCharset(Charset charset) {
    if (charset == null) {
      throw new IllegalArgumentException();
    }
    this.charset = charset;
  }

  @Override
  public boolean isCompatibleFramer(Framer<? super ReaderProvider<ByteBuffer, K, V>> framer) {
    // Only framers that produce file fragments are accepted, because begin rejects any fragment
    // that is not a FileFragmentInfo.
    return framer != null && FileFragmentInfo.class.isAssignableFrom(framer.getFragmentInfoClass());
  }

  /**
   * Implementation of a {@link PartitionReader} that lets the reader that gets assigned to it
   * see the data in the incoming stream or fragment as a character buffer.
   * 
   * Using this class is for implementers who need to see the data of interest as characters
   * instead of bytes.
   */

  public abstract class PartitionCharDataRecordReader extends AbstractPartitionByteRecordReader {

    /**
     * charBuffer wraps chars. Concatenation copies unread data out of chars, so both must refer to
     * the same array there.
     */
    private char[] chars;
    private CharBuffer charBuffer;
    private ByteBuffer byteBuffer;

    private FileFragmentInfo fragmentInfo = null;
    private long bytesConsumed;

    private CharsetDecoder decoder;

    /**
     * Capacity and charset are read once here, so later setter calls on the producer do not affect
     * this reader.
     */
    public PartitionCharDataRecordReader(CharDataRecordReader<K, V> producer) {
      super();
      if (producer == null) {
        throw new IllegalArgumentException();
      }
      // Initialize buffers
      int bufferCapacity = producer.getBufferCapacity();
      chars = new char[bufferCapacity];
      charBuffer = CharBuffer.wrap(chars);
      byteBuffer = ByteBuffer.allocate(bufferCapacity);
      byteBuffer.limit(0);
      // Each partition reader gets its own decoder, because a CharsetDecoder is stateful and not
      // thread-safe.
      decoder = producer.getCharset().newDecoder();
    }

    /**
     * Whether this reader is in post-processing to consume what remains in the partition's
     * internal buffer.
     */
    public boolean isPostProcessing() {
      // Subclasses override this to lift the fragment-length limit in read.
      return false;
    }

    @Override
    public boolean begin(FragmentInfo fragment) throws IOException {

      // Clear all the buffers contents
      byteBuffer.clear();
      byteBuffer.limit(0);
      decoder.reset();
      if (charBuffer != null) {
        charBuffer.clear();
      }
      if (fragment != null) {
        // A fragment that is not a FileFragmentInfo is logged and rejected. A null fragment means
        // reads are limited only by buffer capacity.
        if (!(fragment instanceof FileFragmentInfo)) {
          logger.error("Invalid fragment class: {}", fragment, fragment.getClass());
          throw new IllegalArgumentException();
        }
        fragmentInfo = (FileFragmentInfo) fragment;
      } else {
        fragmentInfo = null;
      }
      // With the count at zero, the next read starts a fresh char chunk instead of appending
      // leftovers.
      bytesConsumed = 0;

      return true;
    }

    @Override
    public int read(PartitionReader<ByteBuffer, K, V> reader) throws IOException {

      // If we know to only consume a limited set of bytes and we're not post-
      // processing then use the remaining fragment bytes as a consumption limit.
      long readLimit =
          isPostProcessing() || getFragmentInfo() == null ? byteBuffer.capacity()
              : getFragmentBytesRemaining();
      // The fragment is used up, so -1 is returned without calling the reader.
      if (readLimit <= 0) {
        return -1;
      }
      // Bytes of a character split at the end of the previous chunk are kept at the front.
      byteBuffer.compact();
      // Caps the read at the fragment bytes left. Example: capacity 4096 with 1000 bytes left
      // allows 1000 new bytes, so bytes past the fragment are not consumed.
      if (readLimit < byteBuffer.remaining()) {
        byteBuffer.limit(byteBuffer.position() + (int) readLimit);
      }

      // Read data into byte buffer
      int read = reader.read(byteBuffer);
      // Flip the buffer for char data reading
      byteBuffer.flip();

      // A zero or negative read leaves charBuffer unchanged and is passed straight back.
      if (read > 0) {

        logger.trace("Received chunk offset: {} limit: {} remaining: {}", byteBuffer.position(),
            byteBuffer.limit(), byteBuffer.remaining());

        // Record sum total of bytes consumed 
        long previousConsumed = bytesConsumed;
        // Counts raw bytes, not decoded chars, so the fragment limit stays in bytes.
        bytesConsumed += read;
        // Decode to char data
        CharBuffer decoded = CharBuffer.allocate(
            (int) Math.ceil(byteBuffer.remaining() * (double) decoder.maxCharsPerByte()));
        CoderResult result = decoder.decode(byteBuffer, decoded, false);
        if (result.isError()) {
          result.throwException();
        }
        decoded.flip();

        // If there is data already in the charBuffer, concatenate everything
        // into one contiguous chunk of data.
        if (charBuffer.hasRemaining() && previousConsumed > 0) {

          logger.trace("Accum data offset: {} limit: {} remaining: {}", charBuffer.position(),
              charBuffer.limit(), charBuffer.remaining());

          // Unread chars left by the subclass are kept ahead of the new ones. Example: 100 unread
          // plus 4050 decoded with capacity 4096 gives 4150, so a larger array is made.
          int totalRemaining = charBuffer.remaining() + decoded.remaining();
          int position = charBuffer.position();
          int remaining = charBuffer.remaining();

          if (totalRemaining > charBuffer.capacity()) {

            // Create a new buffer that can hold both the remaining data and the
            // new data read from the stream; the underlying array is replaced too.
            
            char[] newChars = new char[totalRemaining];
            charBuffer = CharBuffer.wrap(newChars);
            
            // Copies from chars, the array behind the old buffer, starting at its read position.
            charBuffer.put(chars, position, remaining);
            charBuffer.put(decoded);

            // Keeps chars pointing at the array the new buffer wraps, for the next concatenation.
            chars = newChars;

          } else {

            // Concatenate both remaining data and the new data into the 
            // existing buffer.
            charBuffer.clear(); 
            // Source and target are both chars. The copy moves data toward index 0, so unread
            // chars are copied before they are overwritten.
            charBuffer.put(chars, position, remaining);
            charBuffer.put(decoded);

          }
          // Flipped so the subclass reads the combined chunk, as getCharBuffer documents.
          charBuffer.flip();

        } else {

          // No or nothing left to consume -- start fresh in the 'buffer'.
          if (decoded.remaining() > charBuffer.capacity()) {

            // Allocate a bigger underlying array for the new data.
            chars = new char[decoded.remaining()];
          }
          charBuffer.clear();
          charBuffer.put(decoded);
          charBuffer.flip();
        }

        logger.trace("Final chunk offset: {} limit: {} remaining: {}", charBuffer.position(),
            charBuffer.limit(), charBuffer.remaining());
        logger.trace("Final chunk content:  <<<{}>>>", charBuffer);

      }

      // Returns the byte count from the reader, not the number of chars decoded.
      return read;
    }

    /**
     * Get the number of bytes consumed so far by the reader.
     * 
     * @return the number of bytes consumed so far from the beginning of the assigned fragment.
     */
    protected final long getFragmentBytesConsumed() {
      return bytesConsumed;
    }

    /**
     * Get number of bytes remaining to be consumed from this assigned fragment.
     * 
     * @return the number of bytes remaining to be consumed from this assigned fragment;
     *         {@link Long#MAX_VALUE} if no fragment is assigned.
     */
    protected final long getFragmentBytesRemaining() {
      // Clamped at 0 so over-consumption never produces a negative limit. Example: length 10000
      // with 10240 consumed gives 0. No fragment means no limit.
      return fragmentInfo == null ? Long.MAX_VALUE : fragmentInfo.getLength() - bytesConsumed >= 0
          ? fragmentInfo.getLength() - bytesConsumed
          : 0;
    }

    /**
     * Get the fragment information set for this reader.
     * 
     * @return the assigned fragment information; null if this reader is not assigned a fragment.
     */
    protected final FileFragmentInfo getFragmentInfo() {
      return fragmentInfo;
    }

    /**
     * Get the internal character buffer used for processing the data. This buffer will be current
     * posed for reading. This means the buffer's remaining() amount is set to the amount that has
     * been read from the channel by this reader (most recently).
     * 
     * @return the internal character buffer.
     */
    protected final CharBuffer getCharBuffer() {
      return charBuffer;
    }

  }

}
