package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Encapsulates an algorithm by which bin messages destined to the same Flowlet are written to the
 * network.
 */
@InterfaceAudience.Public
public interface Aggregator {
    /**
     * Creates the per-thread aggregator that writes this thread's messages through the connector.
     */
    @InterfaceAudience.Private
    public ThreadAggregator newInstance(OutputConnector connector, IThread thread);
}
