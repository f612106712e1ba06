package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.bytes.DelimitedRecordReader;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Utility abstract class simplifying the writing of {@link PartitionRecordReader} that parse a
 * sequence of consumed data into a set of tokens separated by whitespace characters.
 * 
 * @param <V>
 *            value type that {@link #newPartitionRecordReader()} will read the tokens into
 */
@InterfaceAudience.Public
public abstract class AbstractWhitespaceRecordReader<V> extends DelimitedRecordReader<NullReference, V> {
    
    /**
     * Default Constructor
     */
    public AbstractWhitespaceRecordReader() {
        // Tokens are split on the shared whitespace delimiter set.
        super(WhitespaceDelimiters.delimiters);
    }
    
    /**
     * Same shape as the file variant, but records carry no key and the pull pool starts empty.
     */
    protected abstract class PartitionWhiteSpaceReader extends PartitionReaderDelimited {
        
        private final CharBuffer charBuffer;     
        private final ConcurrentLinkedQueue<CharBuffer> spareBuffers = new ConcurrentLinkedQueue<CharBuffer>();        
             
        public PartitionWhiteSpaceReader() {
            
            super();
            charBuffer = CharBuffer.allocate(AbstractWhitespaceRecordReader.this.getBufferSize());
        }
        
        @Override
        protected NullReference getRecordKey() {
            // Every record reports the one shared NullReference instance as its key.
            return NullReference.INSTANCE;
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
                // The pool starts empty, so the first pull request always allocates, using the
                // current getBufferSize().
                buffer = CharBuffer.allocate(AbstractWhitespaceRecordReader.this.getBufferSize());
            }
            return buffer;
        }

        @Override
        protected void releasePullValueBuffer(Buffer buffer) {
            // Cleared buffers go back to the pool. A null is ignored, and a non-CharBuffer fails
            // the cast.
            if (buffer != null) {
                buffer.clear();
                spareBuffers.add((CharBuffer) buffer);
            }
        }
        
    }

}
