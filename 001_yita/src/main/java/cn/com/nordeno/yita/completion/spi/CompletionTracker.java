package cn.com.nordeno.yita.completion.spi;

import cn.com.nordeno.yita.completion.ControllerProxy;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.nio.ByteBuffer;

/**
 * CompletionTracker is responsible for communicating with a
 * ExecutionController to track the progress of workflows.
 */
@InterfaceAudience.Private
public interface CompletionTracker
{
    public void beginTracking(ControllerProxy proxy) throws Exception;

    public void stopTracking() throws Exception;

    /**
     * Keys are sent per flow, stage and partition. getSentKeys is keyed by flow, relation and
     * stage instead, with no partition.
     */
    public void sendSentKeys(int flowId, int stageId, int partitionId, ByteBuffer keys) throws Exception;

    public ByteBuffer getSentKeys(int flowId, int relationId, int stageId) throws Exception;
}
