/*
 * Supplies one byte writer per partition, each writing to its own file named from the configured
 * path plus a numbered part suffix. A partition writer opens its channel on the first begin,
 * writes buffers straight to it, and on close forces the content to storage before releasing the
 * channel. The path is read only when the file is opened, so it must be set before begin.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.AbstractProvider;
import cn.com.nordeno.yita.resource.PartitionWriter;
import cn.com.nordeno.yita.resource.RecordWriter;
import cn.com.nordeno.yita.resource.bytes.ByteRecordWriter;
import cn.com.nordeno.yita.resource.bytes.ByteWriter;
import cn.com.nordeno.yita.resource.bytes.ByteWriterProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class FileWriterProvider<K, V> extends AbstractProvider
    implements ByteWriterProvider<K, V> {

    /**
     * Appended to the base path, so partition 7 of "out" writes "out.part0007"; ids of 10000 and
     * above simply print more digits.
     */
    public static final String EXT_FORMAT = ".part%04d";

    private static final Logger log = LoggerFactory.getLogger(FileWriterProvider.class);
    /**
     * Opening creates a missing file and truncates an existing one, so a part file left by an
     * earlier run is overwritten, not appended to.
     */
    private static final EnumSet<StandardOpenOption> OPEN_OPTIONS = EnumSet.of(
            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    private String path;

    public FileWriterProvider() {
        super();
    }

    public FileWriterProvider(String path) {
        super();
        if (path == null) {
            throw new IllegalArgumentException("Specified a null path");
        }
        this.path = path;
    }

    public void set(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Specified a null path");
        }
        this.path = path;
    }

    public void setPath(Path path) {
        if (path == null) {
            throw new IllegalArgumentException("Specified a null path");
        }
        // Resolved against the working directory at the time of this call, not when a partition
        // file is later opened.
        this.path = path.toAbsolutePath().toString();
    }

	@Override
	@InterfaceAudience.Private
	public PartitionWriter<ByteBuffer, K, V> newPartitionWriter(Partition partition) {
        return new FilePartitionWriter(partition.getId());
    }

	@Override
	public boolean isCompatibleRecordWriter(RecordWriter<ByteBuffer, K, V> recordWriter) {
		return recordWriter instanceof ByteRecordWriter;
	}

	@InterfaceAudience.Private
    public final class FilePartitionWriter implements ByteWriter<K, V> {

        private final int partitionId;
        /**
         * Null until begin opens the file and again after close, so begin after close reopens and
         * truncates it; write needs begin first.
         */
        FileChannel channel = null;

        /**
         * Rejects negative ids only; partition 0 is accepted.
         */
        private FilePartitionWriter(int id) {
            if (id < 0) {
                throw new IllegalArgumentException("ID must be positive: " + id);
            }
            this.partitionId = id;
        }

        @Override
        public void begin() throws IOException {
            if (channel == null) { // the file is opened lazily on first begin
                File file = new File(path + String.format(EXT_FORMAT, partitionId));
                channel = FileChannel.open(file.toPath(), OPEN_OPTIONS);
                log.trace("Opened File: {} (output)", file.getAbsolutePath());
            }
        }

        @Override
        public void close() throws IOException {
            if (log.isTraceEnabled()) {
                File file = new File(path + String.format(EXT_FORMAT, partitionId));
                log.trace("Close file: {} (output)", file.getAbsolutePath());
            }
            if (channel != null) {
                try {
                    try {
                        // force(true) flushes content and metadata; the nested finally blocks
                        // close the channel even if forcing fails and clear the field even if
                        // closing fails.
                        channel.force(true);
                    } finally {
                        channel.close();
                    }
                } finally {
                    channel = null;
                }
            }
        }

        @Override
        public int write(ByteBuffer data) throws IOException {
            // Returns the number of bytes the channel wrote, which may be fewer than
            // data.remaining(); the buffer position advances by that count.
            return channel.write(data);
        }

    }

}
