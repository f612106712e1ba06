package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.file.DelimitedFileRecordReader;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Utility class simplifying the writing of a file-based {@link ByteBuffer} consuming flow task
 * that will tokenize the input source on whitespace delimiters.
 * 
 * @param <V>
 *            value type that {@link #newPartitionRecordReader()} will read the tokens into
 */
@InterfaceAudience.Public
public abstract class AbstractWhitespaceFileRecordReader<V> extends DelimitedFileRecordReader<Long, V> {
    
    /**
     * Default Constructor
     */
    public AbstractWhitespaceFileRecordReader() {
        // Tokens are split on the shared whitespace delimiter set.
        super(WhitespaceDelimiters.delimiters);
    }
    
    /**
     * Holds one buffer for streaming reads and a pool for pull requests. All are sized from
     * getBufferSize() when they are allocated.
     */
    protected abstract class PartitionWhiteSpaceFileReader extends PartitionFileReaderDelimited {
        
        private final CharBuffer charBuffer;     
        private final ConcurrentLinkedQueue<CharBuffer> spareBuffers = new ConcurrentLinkedQueue<CharBuffer>();        
             
        public PartitionWhiteSpaceFileReader() {
            
            super();
            charBuffer = CharBuffer.allocate(AbstractWhitespaceFileRecordReader.this.getBufferSize());
            // Pre-fills the pool with one buffer so the first pull request does not allocate.
            spareBuffers.add(CharBuffer.allocate(AbstractWhitespaceFileRecordReader.this.getBufferSize()));
        }
        
        @Override
        protected Long getRecordKey() {
            // A record's key is its file offset.
            return getCurrentFileOffset();
        }
        
        @Override
        protected Buffer getValueBuffer() {
            return charBuffer;
        }

        /**
         * Takes a spare buffer for a pull request, allocating a new one when none is left.
         */
        @Override
        protected Buffer getPullValueBuffer() {
            CharBuffer buffer = spareBuffers.poll();
            if (buffer == null) {
                buffer = CharBuffer.allocate(AbstractWhitespaceFileRecordReader.this.getBufferSize());
            }
            return buffer;
        }

        @Override
        protected void releasePullValueBuffer(Buffer buffer) {
            // A null buffer is ignored. Any other buffer is cleared and must be a CharBuffer, or
            // the cast throws.
            if (buffer != null) {
                buffer.clear();
                spareBuffers.add((CharBuffer) buffer);
            }
        }

        @Override
        protected long findOffsetForPullKey(Long key, FileFragmentInfo fragmentInfo) {
            // Maps a global key offset back to a position in this fragment's file. Example: global
            // offset 1000, fragment offset 200 and key 1050 give 250.
            return key - fragmentInfo.getGlobalOffset() + fragmentInfo.getOffset();
        }
        
    }

}
