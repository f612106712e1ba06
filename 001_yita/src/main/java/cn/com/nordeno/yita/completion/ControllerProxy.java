package cn.com.nordeno.yita.completion;

import cn.com.nordeno.yita.DependencyGraph;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * A ControllerProxy is used by a CompletionTracker to interact with the
 * FlowletController that is tracking the progress of a workflow.
 */
@InterfaceAudience.Private
public interface ControllerProxy
{
    public Workflow getWorkflow();

    public DependencyGraph getDependencyGraph();

    public TrackingMatrix getTrackingMatrix();

    /**
     * Only the destination flowlet is identified here. No source flowlet or partition is passed,
     * unlike CompletionTracker.sendSentKeys.
     */
    public void receivedSentKeys(int dstFlowletId);
}
