package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * A {@link DedicatedFlow} that sends all of its data to a single push port.
 * @param <K> the key type
 * @param <V> the value type
 */
@InterfaceAudience.Private
public class DedicatedPushFlow<K, V> extends RuntimeContext implements DedicatedFlow<K, V>
{
    /**
     * The port where data is sent.
     */
    private final PushPort<K, V> port;

    /**
     * A null port is rejected here, so getPort and push never deal with null.
     */
    public DedicatedPushFlow(PartitionRuntime context, PushPort<K, V> port)
    {
        super(context);
        if (port == null) throw new NullPointerException();
        this.port = port;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PushPort<K, V> getPort()
    {
        return port;
    }

    @Override
    public void push(K key, V value) throws IOException
    {
        // Records go through the partition's flow handle, which receives the port with each key
        // and value.
        context.getFlowHandle().push(port, key, value);
    }

    @Override
    public void setStreamingRoute(int partitionId, long offset, long trackingId)
    {
        // The streaming source position is kept on the flow handle, not on the port.
        context.getFlowHandle().recordStreamingSource(partitionId, offset, trackingId);
    }

}
