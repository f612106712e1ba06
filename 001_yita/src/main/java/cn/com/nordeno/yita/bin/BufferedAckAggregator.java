/*
 * Buffers acknowledgement records for each thread and writes them out grouped by destination. The
 * configuration object creates one ThreadBufferedAckAggregator per thread. Its first aggregate
 * call starts an optional periodic timer and allocates the byte buffer; each call appends one
 * fixed-size record plus its key information, and the buffer is flushed when the next record would
 * not fit. Flushing sorts record indices by their key information, streams each record to the
 * connector, opens a new output stream whenever the destination flowlet or partition changes, and
 * finally clears the buffer.
 */
package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableByteArray;
import cn.com.nordeno.yita.util.GrowableIntArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import net.jpountz.sorts.TimSorter;

/**
 * Writes messages into a buffer, and flushes it when full or on a timer
 */
@InterfaceAudience.Public
public class BufferedAckAggregator extends BufferedAggregatorConfig implements AckAggregator {

    /**
     * Flush period in milliseconds, used when the configuration leaves the interval at -1.
     */
    public static int DEFAULT_FLUSH_INTERVAL = 2000;

    public BufferedAckAggregator() {
    }

    public BufferedAckAggregator(int bufferSize) {
        super(bufferSize);
    }

    public BufferedAckAggregator(int bufferSize, int flushInterval) {
        super(bufferSize, flushInterval);
    }

    public BufferedAckAggregator(Configuration conf) {
        super(conf, "ackaggregator.buffer.size", "ackaggregator.flush.interval");
        // A -1 from the configuration is replaced by the default, so configured ack aggregators
        // flush every 2000 ms unless another interval is set; the other constructors keep whatever
        // they are given.
        if (flushInterval == -1) {
            flushInterval = DEFAULT_FLUSH_INTERVAL;
        }
    }

    @Override
    @InterfaceAudience.Private
    public ThreadAckAggregator newInstance(OutputConnector connector, IThread thread) {
        return new ThreadBufferedAckAggregator(connector, thread);
    }

    /**
     * Wraps checked exceptions other than IOException raised while opening a destination stream,
     * so flush can still declare only IOException.
     */
    class AckWriteException extends IOException {
        AckWriteException(Throwable cause) {
            super(cause);
        }
    }

    private final class ThreadBufferedAckAggregator extends ThreadAckAggregator {

        final int flushInterval;
        /**
         * Bytes per record; flush copies each record from index times recordSize, so every record
         * written by aggregate must be exactly this long.
         */
        final int recordSize;
        /**
         * Per-record key information filled by NetworkUtils.writeAckKVInfo, used both as the sort
         * key and to recover each record's destination during flush.
         */
        final GrowableIntArray kvInfo;

        OutputConnector connector;
        Timer flushTimer = null;
        TimerTask flushTask;
        int count;
        byte[] header;
        GrowableByteArray buffer = null;
        DataOutputStream output = null;
        /**
         * Scratch permutation of record indices, rebuilt and sorted on every flush.
         */
        GrowableIntArray order = null;

        ThreadBufferedAckAggregator(OutputConnector connector, IThread thread) {
            super(BufferedAckAggregator.this, connector, thread);
            this.recordSize = 41;
            this.header = new byte[NetworkUtils.ACK_HEADER_BYTES];
            // Initial capacities hold one full buffer of records, e.g. 4100 bytes / 41 = 100
            // entries.
            this.order = new GrowableIntArray(BufferedAckAggregator.this.bufferSize / recordSize);
            this.kvInfo = new GrowableIntArray(BufferedAckAggregator.this.bufferSize / recordSize);
            this.flushInterval = BufferedAckAggregator.this.flushInterval;
            this.connector = connector;
        }

        @Override
        public void aggregate(Route route, long ackValue, long ackTimestamp) throws IOException {
            // The buffer and stream are created lazily, so an aggregator that never sees an ack
            // starts no timer.
            if (output == null) {
                start();
            }

            // Writes the header, then four longs and an int (36 bytes), which together form one
            // record in the buffer.
            NetworkUtils.writeAckHeader(header, route);
            output.write(header);
            output.writeLong(route.trackingParentID);
            output.writeLong(ackValue);
            output.writeLong(ackTimestamp);
            output.writeLong(route.streamingSourceOffset);
            output.writeInt(route.streamingSourcePartitionId);
            NetworkUtils.writeAckKVInfo(route, kvInfo);
            count++;

            // Flushes once the buffer cannot take another record: with bufferSize 4100, the 100th
            // record brings the size to 4100, and 4100 + 41 > 4100 triggers the flush.
            if (buffer.size() + recordSize > BufferedAckAggregator.this.bufferSize) {
                flush();
            }
        }

        public void reset() {
            count = 0;
            kvInfo.reset();
            buffer.reset();
        }

        @Override
        public void flush() throws IOException {
            // Nothing is written and no stream is opened when no records have been added since the
            // last reset.
            if (count > 0) {
                Route route = new Route();
                byte[] data = buffer.getArray();

                order.reset();
                for (int i = 0; i < count; ++i) {
                    order.write(i);
                }

                // TimSort merging needs at most about half the range in temporary slots, hence
                // count / 2 + 1.
                AckTimSorter sorter = new AckTimSorter(count / 2 + 1);
                sorter.setArray(order.getArray());
                sorter.sort(0, count);

                int prevDestFlowletID = -1;
                int prevDestPartitionID = -1;
                OutputStream output = null;

                for (int i = 0; i < count; ++i) {
                    int offset = order.get(i);
                    NetworkUtils.readAckKVInfo(offset, route, kvInfo);
                    int destFlowletID = route.destFlowletID;
                    int destPartitionId = route.destPartitionID;

                    // A new stream is opened only when the destination differs from the previous
                    // record's, so each run of equal destinations in sorted order shares one
                    // stream; the previous stream is closed first.
                    if (destFlowletID != prevDestFlowletID || destPartitionId != prevDestPartitionID) {
                        if (null != output) {
                            output.close();
                        }
                        try {
                            output = connector.getOutputStream(MessageDispatcher.MessageType.ACK, getThread().getID(),
                                    destFlowletID, destPartitionId);
                            prevDestFlowletID = destFlowletID;
                            prevDestPartitionID = destPartitionId;
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (IOException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new AckWriteException(e);
                        }
                    }

                    output.write(data, offset * recordSize, recordSize);
                }

                if (output != null) {
                    output.close();
                }

                // Clearing count, kvInfo and buffer here means the next aggregate starts writing
                // records from index 0 again.
                reset();
            }
        }

        /** Sets up the periodic flush timer and the write buffer on first use. */
        void start() {
            flushTask = new TimerTask() {
                @Override
                public void run() {
                    scheduleFlush();
                }
            };

            // A non-positive interval disables timed flushing, leaving only size-triggered and
            // explicit flushes.
            if (flushInterval > 0) {
                flushTimer = new Timer("YITA Ack Flusher: " + flushInterval + " T:" + getThread().getID());
                flushTimer.schedule(flushTask, flushInterval, flushInterval);
                getThread().registerTimer(flushTimer);
            }

            // Raises the shared bufferSize to one record if it is smaller, so the buffer always
            // holds at least one record before a flush.
            if (BufferedAckAggregator.this.bufferSize < recordSize) {
                BufferedAckAggregator.this.bufferSize = recordSize;
            }

            buffer = new GrowableByteArray(BufferedAckAggregator.this.bufferSize);
            output = new DataOutputStream(new AckOutputBuffer(buffer));
        }

        /**
         * TimSorter hooks over an int array of record indices; comparisons read kvInfo at those
         * indices, so sorting permutes indices without moving any record bytes.
         */
        final public class AckTimSorter extends TimSorter {

            /**
             * array is the order permutation being sorted; temp is the save area used during
             * merges.
             */
            int[] array = null;
            int[] temp = null;

            protected AckTimSorter(int maxTempSlots) {
                super(maxTempSlots);
                temp = new int[maxTempSlots];
            }

            public void setArray(int[] array) {
                this.array = array;
            }

            protected int compareSaved(int i, int j) {
                return compareInternal(temp, i, array, j);
            }

            protected void copy(int src, int dest) {
                array[dest] = array[src];
            }

            protected void restore(int src, int dest) {
                array[dest] = temp[src];
            }

            protected void saveAll(int start, int length) {
                System.arraycopy(array, start, temp, 0, length);
            }

            protected int compare(int i, int j) {
                return compareInternal(array, i, array, j);
            }

            protected void swap(int i, int j) {
                int tmp = array[i];
                array[i] = array[j];
                array[j] = tmp;
            }

            /**
             * Orders two record indices by the difference of their kvInfo values.
             */
            protected int compareInternal(int[] a1, int i, int[] a2, int j) {
                int offset1 = a1[i];
                int offset2 = a2[j];

                return kvInfo.get(offset1) - kvInfo.get(offset2);
            }
        }

        /**
         * Adapter that lets the DataOutputStream append directly into the growable buffer.
         */
        final public class AckOutputBuffer extends OutputStream {

            GrowableByteArray buffer = null;

            AckOutputBuffer(GrowableByteArray buffer) {
                this.buffer = buffer;
            }

            @Override
            public void write(int b) throws IOException {
                buffer.write((byte) b);
            }

            @Override
            public void write(byte[] b, int offset, int len) {
                buffer.write(b, offset, len);
            }
        }
    }
}
