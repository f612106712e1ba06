package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordWriter;
import cn.com.nordeno.yita.resource.PartitionWriter;
import cn.com.nordeno.yita.resource.bytes.AbstractByteRecordWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.IllegalFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ByteBuffer} record writer that allows simple formatting of key-value pairs on a per
 * line basis. The output data is produced in the format returned by {@link #getFormat()} using
 * the {@link Charset} returned by {@link #getCharset()}.
 * 
 * @param <K>
 *            type of key this to write; this will always be the first parameter in the
 *            format.
 * @param <V>
 *            type of value this to write; this will always be the second parameter in the
 *            format.
 */
@InterfaceAudience.Public
public class FormatRecordWriter<K, V> extends AbstractByteRecordWriter<K, V> {

    /**
     * Key, a space, the value, then a newline. Key and value are always passed as arguments 1 and
     * 2.
     */
    public static final String DEFAULT_FORMAT = "%1$s %2$s\n";

    static final Logger logger = LoggerFactory.getLogger(FormatRecordWriter.class);

    private Charset charset;
    private String format;

    /**
     * Create a formatting record writer with the default character set and formatting.
     * 
     */
    public FormatRecordWriter() {
        this(Charset.defaultCharset(), DEFAULT_FORMAT);
    }

    /**
     * Create a formatting record writer with the specified character set and default formatting.
     * 
     * @param charset
     *            the character set to use; must not be {@code null}.
     */
    public FormatRecordWriter(Charset charset) {
        this(charset, DEFAULT_FORMAT);
    }

    /**
     * Create a formatting record writer with the default character set and specified formatting.
     * 
     * @param format
     *            the formatting to use.
     */
    public FormatRecordWriter(String format) {
        this(Charset.defaultCharset(), format);
    }

    /**
     * Create a formatting record writer with the specified character set and formatting.
     * 
     * @param charset
     *            the character set to use; must not be {@code null}.
     * @param format
     *            the formatting to use.
     */
    public FormatRecordWriter(Charset charset, String format) {
        // An empty format is rejected, but format syntax is not checked here. A bad format only
        // shows up in consume.
        if (charset == null || format == null || format.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.charset = charset;
        this.format = format;
    }

    /**
     * Get the formatting applied to this instance.
     * 
     * @return the formatting applied, as a string.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Set the formatting applied to this instance.
     * 
     * @param format
     *            the formatting to apply, as a string
     */
    public void setFormat(String format) {
        if (format == null || format.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.format = format;
    }

    /**
     * Get the char set applied to this instance.
     * 
     * @return the char set applied.
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Set the character set applied to this instance.
     * 
     * @param charset
     *            the character set to use, or {@code null} for
     *            {@link Charset#defaultCharset()}.
     */
    public void setCharset(Charset charset) {
        // Unlike the constructors, this falls back to the default charset on null instead of
        // throwing.
        this.charset = charset == null ? Charset.defaultCharset() : charset;
    }

    @InterfaceAudience.Private
    @Override
    public PartitionRecordWriter<ByteBuffer, K, V> newPartitionRecordWriter() {
        return new FormatPartitionRecordWriter<K, V>(this);
    }

    /**
     * Copies charset and format at creation, so setter calls affect only writers created
     * afterwards. Holds one encoded record between consume and write.
     */
    private static final class FormatPartitionRecordWriter<K, V> extends
        AbstractByteRecordWriter.AbstractPartitionByteRecordWriter<K, V> {

        private final CharsetEncoder encoder;
        private final String format;

        private ByteBuffer buffer = null;

        FormatPartitionRecordWriter(FormatRecordWriter<K, V> writer) {
            if (writer == null) {
                throw new IllegalArgumentException();
            }

            // A CharsetEncoder is stateful and not thread-safe, so each partition writer has its
            // own.
            this.encoder = writer.getCharset().newEncoder();
            this.format = writer.getFormat();
        }

        @Override
        public int consume(K key, V value) throws IOException {
            try {
                // A format that does not fit the key or value type is logged and reported as -1.
                CharBuffer charBuffer = CharBuffer.wrap(String.format(format, key, value));
                try {
                    // Replaces the previous record's bytes, so write only ever sends the latest
                    // encoded record.
                    buffer = encoder.encode(charBuffer);
                    return buffer.remaining();
                } catch (CharacterCodingException e) {
                    logger.error("Encoding Error", e);
                }
            } catch (IllegalFormatException e) {
                logger.error("Illegal Format", e);
            }
            // -1 reports a record that could not be formatted or encoded; buffer still holds the
            // previous record.
            return -1;
        }

        @Override
        public int write(PartitionWriter<ByteBuffer, K, V> writer) throws IOException {
            // buffer stays null until the first successful consume.
            return writer.write(buffer);
        }

    }

}
