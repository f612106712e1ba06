package cn.com.nordeno.yita.completion.spi;

import cn.com.nordeno.yita.completion.ControllerProxy;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.nio.ByteBuffer;

/**
 * CompletionTracker is responsible for communicating with a
 * FlowletController to track the progress of workflows.
 */
@InterfaceAudience.Private
public interface CompletionTracker
{
    public void beginTracking(ControllerProxy proxy) throws Exception;

    public void stopTracking() throws Exception;

    /**
     * Keys are sent per source flowlet, source partition and destination flowlet. getSentKeys
     * reads them back under the same three ids.
     */
    public void sendSentKeys(int srcFlowletId, int srcPartitionId, int dstFlowletId, ByteBuffer keys) throws Exception;

    public ByteBuffer getSentKeys(int srcFlowletId, int srcPartitionId, int dstFlowletId) throws Exception;
}
