package cn.com.nordeno.yita.runtime.messaging;

import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.bin.ThreadAggregator;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.FlowThread;

import java.io.IOException;

/**
 * Adds an object to a route and counts it in the runtime's running total. This
 * class isn't thread safe, use one instance per thread.
 */
@InterfaceAudience.Private
public final class CountingAggregator implements RouteAggregator
{
    private final ThreadAggregator aggregator;

    /**
     * Shared with the FlowThread and indexed [source flowlet][source partition][dest flowlet][dest
     * partition].
     */
    private final long[][][][] counts;

    public CountingAggregator(ThreadAggregator aggregator, FlowThread flowThread)
    {
        if (aggregator == null)
            throw new NullPointerException();

        this.counts = flowThread.getTrackingArray();
        this.aggregator = aggregator;
    }

    @Override
    public long aggregate(Object key, Object value, Route route) throws IOException
    {
        // The route is counted before forwarding, so it stays counted even if the aggregate call
        // below throws.
        counts[route.sourceFlowletID][route.sourcePartitionID][route.destFlowletID][route.destPartitionID] += 1L;
        return aggregator.aggregate(key, value, route);
    }

    final void flush()
    {
        // The flush is handed to the aggregator's own thread rather than run on the caller's.
        aggregator.getThread().scheduleFlush(aggregator);
    }
}
