/*
 * Waiting state ahead of UpstreamComplete: execute advances at once if the context already reports
 * upstream complete, otherwise the upstreamComplete callback advances it. By default the chain
 * continues with UpstreamComplete and then TERMINAL.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public class UpstreamProcessing extends PartitionState {

    public UpstreamProcessing() {
        this(new UpstreamComplete());
    }

    public UpstreamProcessing(PartitionState nextState) {
        super(nextState);
    }

    @Override
    public Transition execute(Context context) {
        return Transition.nextIf(context.isUpstreamComplete());
    }

    @Override
    public Transition upstreamComplete(Context bridge) {
        return Transition.NEXT;
    }
}
