package cn.com.nordeno.yita.runtime.messaging;

import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * Aggregates a key and value on a route and returns a count for it.
 */
@InterfaceAudience.Private
public interface RouteAggregator
{
    /**
     * Returns the count recorded for this key and value; TrafficCounter adds it to its running
     * total.
     */
    long aggregate(Object key, Object value, Route route) throws IOException;
}
