package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public abstract class WriterAggregator {
    /**
     * Eight bytes, each -128 (0x80).
     */
    public static final byte[] NULL_CONTEXT = {
        -128, -128, -128, -128,
        -128, -128, -128, -128};

    protected final FileStructure fileStructure;
    protected final int maxSize;

    public WriterAggregator(FileStructure file) {
        fileStructure = file;
        // The block size is read once here; later changes to the file structure are not seen.
        maxSize = file.getBlockSize();
    }

    /**
     * @return whether this aggregator holds no records
     */
    public abstract boolean empty();

    /**
     * Aggregates a key-value pair with the given context.
     */
    public int aggregateKV(byte[] k, byte[] v, byte[] cxt) throws IOException {
        // The public overload passes a null context object, so implementations must accept null.
        return aggregateKV(null, k, v, cxt);
    }

    protected abstract int aggregateKV(Object ctxtobj, byte[] k, byte[] v,
                                       byte[] cxt) throws IOException;

    /**
     * Writes out the aggregated records.
     * @throws IOException if the records cannot be flushed
     */
    public abstract void flush() throws IOException;
}
