/*
 * Owns one block spilled to disk: a data file and an optional index file, created empty in a given
 * directory when the object is built and deleted by close. Each accessor opens a new channel or
 * buffered stream that the caller must close, and returns null when the open fails or when the
 * block has no index. The index file is a run of Idx records; loadBlockInvertedIndex memory-maps
 * it once and fills a map keyed by the hash of each key's bytes, which getIdxForKey then queries.
 * Key and key-value counts are kept separately under the object's lock.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.ByteBufferInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class FileBlockStructure {

    private static final Logger logger = LoggerFactory.getLogger(FileBlockStructure.class);

    /**
     * Forms the file names, so two blocks with the same number in one directory collide and the
     * second constructor call fails.
     */
    public final int blockNumber;
    private final Path dataFile;
    /**
     * Null when the block was built without an index; every index accessor checks this and returns
     * null or false.
     */
    private final Path indexFile;

    /**
     * Null until loadBlockInvertedIndex succeeds, and set back to null when loading fails, so a
     * later call tries again.
     */
    private Map<Integer, Idx> indexByHash;

    private int numberOfKVs = 0;
    /**
     * Minus one means not yet set; it is only used as the map's starting capacity, with ten used
     * when it is not positive.
     */
    private int numberOfKs = -1;

    protected FileBlockStructure(Path filePath, int blockNumber, boolean useIdx) throws IOException {

        this.blockNumber = blockNumber;

        // Files.createFile throws FileAlreadyExistsException when the file exists, so construction
        // needs a directory that holds no file with this block's name.
        dataFile = Files.createFile(filePath.resolve("block" + blockNumber + ".dat"));
        logger.info("creating temporal file for block's data {}", dataFile);

        if (useIdx) {
            indexFile = Files.createFile(filePath.resolve("block" + blockNumber + ".idx"));
            logger.info("creating temporal file for block's index {}", indexFile);
        } else {
            indexFile = null;
        }
    }

    protected boolean exists() {
        return Files.exists(this.dataFile);
    }

    /**
     * Deletes the data file before the index file, so if the first delete throws, the index file
     * is left in place; exists returns false afterwards.
     */
    protected void close() throws IOException {
        Files.delete(this.dataFile);
        if (indexFile != null) {
            Files.delete(this.indexFile);
        }
    }

    /**
     * Opens a new read-write channel on every call; the caller closes it, and gets null if the
     * open throws.
     */
    protected FileChannel getChannel() {
        try {
            return (FileChannel) Files.newByteChannel(dataFile, EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected FileChannel getIdxChannel() {
        if (indexFile != null) {
            try {
                return (FileChannel) Files.newByteChannel(indexFile, EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Passing true empties the file before writing, false appends; CREATE is not passed, so the
     * file must still exist.
     */
    protected OutputStream getOutputStream(boolean truncate) {
        try {
            return new BufferedOutputStream(Files.newOutputStream(dataFile, truncate ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected OutputStream getIdxOutputStream(boolean truncate) {
        if (indexFile != null) {
            try {
                return new BufferedOutputStream(Files.newOutputStream(indexFile, truncate ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected InputStream getInputStream() {
        try {
            return new BufferedInputStream(Files.newInputStream(dataFile, StandardOpenOption.READ));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected InputStream getIdxInputStream() {
        if (indexFile != null) {
            try {
                return new BufferedInputStream(Files.newInputStream(indexFile, StandardOpenOption.READ));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Total bytes of both files, for example a 4096-byte data file plus a 128-byte index gives
     * 4224.
     */
    protected long size() throws IOException {
        long length = 0;
        if (indexFile != null) {
            length += Files.size(indexFile);
        }
        length += Files.size(dataFile);
        return length;
    }

    /**
     * Returns null both before the index is loaded and when no record has this hash; the match is
     * by hash only.
     */
    protected Idx getIdxForKey(int hashCode) {
        if (this.indexByHash == null) {
            return null;
        }
        return this.indexByHash.get(hashCode);
    }

    /**
     * Does nothing and returns true once loaded; returns false when the block has no index file or
     * reading fails.
     */
    protected boolean loadBlockInvertedIndex() {
        if (indexByHash != null) {
            return true;
        }
        if (indexFile == null) {
            logger.warn(this + " is not suppose to use idx");
            return false;
        }

        indexByHash = new ConcurrentHashMap<>(numberOfKs > 0 ? numberOfKs : 10);
        logger.info("Loading block inverted index's data located at " + this.indexFile.toString());

        boolean loaded = false;
        try (FileChannel idxChannel = getIdxChannel()) {
            if (idxChannel == null) {
                throw new IOException("Cannot open index file " + this.indexFile);
            }
            // The whole index file is mapped read-only, and the loop reads records until no mapped
            // bytes remain.
            ByteBufferInputStream stream = new ByteBufferInputStream(idxChannel.map(FileChannel.MapMode.READ_ONLY, 0, idxChannel.size()));
            DataInputStream dataStream = new DataInputStream(stream);
            while (stream.getByteBuffer().hasRemaining()) {
                Idx idx = new Idx();
                idx.read(dataStream);
                // Records whose keys share a hash replace one another, so the last one read is
                // kept.
                indexByHash.put(idx.hashCode(), idx);
            }
            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
            indexByHash = null;
        }
        return loaded;
    }


    protected synchronized int getNumberOfKVs() {
        return numberOfKVs;
    }

    protected synchronized void setNumberOfKVs(int numberOfKVs) {
        this.numberOfKVs = numberOfKVs;
    }

    protected synchronized int getNumberOfKs() {
        return numberOfKs;
    }

    protected synchronized void setNumberOfKs(int numberOfKs) {
        this.numberOfKs = numberOfKs;
    }

    @Override
    public String toString() {
        return dataFile.toString();
    }

    @InterfaceAudience.Private
    protected static class Idx implements Serializable {
        public byte[] key;
        public byte keyID;

        public byte valID;
        public long length;

        @Override
        public String toString() {
            return "key: " + Arrays.toString(key) + ", lenght: " + length;
        }

        /**
         * Each record is a 4-byte key length, the key, two ID bytes and an 8-byte length, so a
         * 3-byte key takes 17 bytes; read must use the same order.
         */
        public void write(DataOutputStream dosIdx) throws IOException {
            dosIdx.writeInt(key.length);
            dosIdx.write(key);
            dosIdx.write(keyID);
            dosIdx.write(valID);
            dosIdx.writeLong(length);

        }

        public void read(DataInputStream disIdx) throws IOException {
            key = new byte[disIdx.readInt()];
            disIdx.readFully(key);
            keyID = disIdx.readByte();
            valID = disIdx.readByte();
            length = disIdx.readLong();
        }

        /**
         * Hashes the key's contents, matching the map key used when the index is loaded.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(key);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            // equality is defined against lookup keys, compared by their bytes
            if (obj instanceof FileStructure.Key == false) {
                return false;
            }

            FileStructure.Key key = (FileStructure.Key) obj;
            return Arrays.equals(this.key, key.bytes);
        }
    }
}
