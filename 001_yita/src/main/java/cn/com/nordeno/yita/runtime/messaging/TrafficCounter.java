/*
 * Wraps a CountingAggregator and adds up the counts its aggregate calls return, so that a caller
 * can read the running total and clear it with reset.
 */
package cn.com.nordeno.yita.runtime.messaging;

import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts bytes transferred by wrapping an Aggregator
 */
@InterfaceAudience.Private
public class TrafficCounter implements RouteAggregator
{
    /**
     * Logger for this class
     */
    static final Logger log = LoggerFactory.getLogger(TrafficCounter.class);

    final CountingAggregator delegate;

    long byteCount = 0;

    public TrafficCounter(final CountingAggregator delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public long aggregate(Object key, Object value, Route route) throws IOException
    {
        // A null delegate makes each call count as 0 and skips the aggregation entirely.
        final long rawCount = delegate != null ? delegate
                .aggregate(key, value, route) : 0;
        byteCount += rawCount;
        return rawCount;
    }

    public final void flush()
    {
        delegate.flush();
    }

    public long getByteCount()
    {
        return byteCount;
    }

    public void reset()
    {
        this.byteCount = 0;
    }
}
