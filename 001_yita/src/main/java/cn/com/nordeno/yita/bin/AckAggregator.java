package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Encapsulates an algorithm by which bin messages destined to the same Flowlet are written to the network.
 */
@InterfaceAudience.Public
public interface AckAggregator {
    /**
     * Creates the per-thread aggregator that writes this thread's acks through the connector.
     */
    @InterfaceAudience.Private
    public ThreadAckAggregator newInstance(OutputConnector connector, IThread thread);
}
