/*
 * Buffers key/value pairs for each thread and flushes them either when a buffer fills or on a
 * timer. Each ThreadBufferedAggregator owns a default buffer for routes without a parent. For
 * routes that have one, it keeps one extra buffer per derived flush time, each with its own Timer
 * registered on the thread. Timer ticks do not flush directly; they hand the buffer to the
 * thread's flush scheduling. A pair too large for a full buffer is written through a one-off
 * buffer sized to fit it.
 */
package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.Flushable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes messages into a buffer, and flushes it when full or on a timer
 */
@InterfaceAudience.Public
public class BufferedAggregator extends BufferedAggregatorConfig implements Aggregator {

    static final Logger log = LoggerFactory.getLogger(BufferedAggregator.class);

    public BufferedAggregator() {
    }

    public BufferedAggregator(int bufferSize) {
        super(bufferSize);
    }

    public BufferedAggregator(int bufferSize, int flushInterval) {
        super(bufferSize, flushInterval);
    }

    public BufferedAggregator(Configuration conf) {
        super(conf, "aggregator.buffer.size", "aggregator.flush.interval");
    }

    @Override
    @InterfaceAudience.Private
    public ThreadAggregator newInstance(OutputConnector connector, IThread thread) {
        return new ThreadBufferedAggregator(connector, thread);
    }

    final class ThreadBufferedAggregator extends ThreadAggregator {

        final IndexedOutputBuffer defaultBuffer;
        final int bufferSize;
        final int flushInterval;
        Timer flushTimer = null;
        /**
         * Buffers keyed by the minimum parent flush time computed in selectBuffer; entries are
         * created on demand and never removed here.
         */
        HashMap<Long, IndexedOutputBuffer> keyBuffers = new HashMap<Long, IndexedOutputBuffer>();
        HashMap<Long, Timer> keyTimers = new HashMap<Long, Timer>();

        ThreadBufferedAggregator(OutputConnector connector, IThread thread) {
            super(BufferedAggregator.this, connector, thread);
            bufferSize = BufferedAggregator.this.getBufferSize();
            defaultBuffer = new IndexedOutputBuffer(getThread(), bufferSize, connector);
            flushInterval = BufferedAggregator.this.getFlushInterval();

            // A non-positive flushInterval leaves the default buffer without a timer.
            if (flushInterval > 0) {
                flushTimer = new Timer("YITA Batch Flusher: " + flushInterval + " T:" + getThread().getID());
                flushTimer.schedule(new FlushTask(defaultBuffer), flushInterval, flushInterval);
                getThread().registerTimer(flushTimer);
            }
        }

        @Override
        public long aggregate(Object key, Object value, Route route) throws IOException {
            IndexedOutputBuffer buffer = selectBuffer(route);
            long packed = buffer.writeKV(key, value, route);
            // writeKV packs its result: the high 32 bits are 1 when the pair did not fit, and the
            // low part holds the pair's size.
            int didNotFit = (int) (packed >> 32);
            int size = (int) (packed & 0xFFFFFFFFFL);

            // 1 in the high word: the pair did not fit into the buffer
            if (didNotFit == 1) {
                // Example with bufferSize 1024: a 2000-byte pair can never fit, so it goes through
                // a 2000-byte buffer that is flushed and closed at once; a 300-byte pair that
                // misses only because the buffer is partly full triggers a flush of the current
                // buffer and a retry.
                if (size > bufferSize) {
                    IndexedOutputBuffer oversizeBuffer = new IndexedOutputBuffer(getThread(), size, getOutputConnector());
                    didNotFit = (int) (oversizeBuffer.writeKV(key, value, route) >> 32);
                    if (didNotFit == 1) {
                        oversizeBuffer.close();
                        throw new IOException("KV pair can't be aggregated for unknown reasons.");
                    }
                    oversizeBuffer.flush();
                    oversizeBuffer.close();
                } else {
                    buffer.flush();
                    didNotFit = (int) (buffer.writeKV(key, value, route) >> 32);
                    if (didNotFit == 1) {
                        throw new IOException("KV pair can't be aggregated for unknown reasons.");
                    }
                }
            }

            // The reported size is the one from the first write attempt.
            return size;
        }

        @Override
        public void flush() throws IOException {
            defaultBuffer.flush();
            // Keyed buffers are flushed in HashMap iteration order, which is unspecified.
            for (Long timestamp : keyBuffers.keySet()) {
                IndexedOutputBuffer buffer = keyBuffers.get(timestamp);
                buffer.flush();
            }

        }

        /**
         * Hands the given buffer to the thread's flush scheduling.
         */
        public void scheduleBufferFlush(Flushable buffer) {
            thread.scheduleFlush(buffer);
        }

        public IndexedOutputBuffer selectBuffer(Route route) {
            long minStart = 0;
            IndexedOutputBuffer ret;
            // Routes with a parent get a buffer keyed by a flush time: trackingFlushTime when
            // keyParents is null, otherwise the smallest length among keyParents, e.g. lengths
            // 500, 200 and 800 give 200.
            if (route.hasParent) {
                // Find the smallest flush time among the parents
                if (route.keyParents == null) {
                    minStart = route.trackingFlushTime;
                } else {
                    for (int i = 0; i < route.keyParents.size(); i++) {
                        long start = route.keyParents.get(i).length;
                        if (i == 0) {
                            minStart = start;
                        } else {
                            if (start < minStart)
                                minStart = start;
                        }
                    }

                }

                // Get buffer
                ret = keyBuffers.get(minStart);

                // The new buffer's timer uses minStart as both its initial delay and its period in
                // ms; Timer.schedule rejects a negative delay or a non-positive period, so
                // minStart must be positive here.
                if (ret == null) {
                    ret = new IndexedOutputBuffer(this, minStart, getThread(), bufferSize, getOutputConnector());
                    keyBuffers.put(minStart, ret);
                    Timer timer = new Timer("YITA Stream Flusher: " + minStart + " T:" + getThread().getID());
                    timer.schedule(new FlushTask(ret), minStart, minStart);
                    getThread().registerTimer(timer);
                }
            } else {
                ret = defaultBuffer;
            }
            return ret;
        }

        /**
         * Runs on the Timer thread and only hands the buffer over through scheduleBufferFlush
         * instead of flushing it there.
         */
        class FlushTask extends TimerTask {

            final Flushable flushable;

            public FlushTask(Flushable flushable) {
                this.flushable = flushable;
            }

            @Override
            public void run() {
                scheduleBufferFlush(flushable);
            }
        }
    }
}
