/*
 * Represents one numbered partition of a flowlet and lets the runtime drive it. A partition starts
 * in a guard state that only advances while its workflow is executing. createRuntime gives the
 * runtime a host adapter that swaps in later states and forwards flow start, upstream completion
 * and downstream completion to the overridable hooks. Scheduling goes through a Bridge, which
 * setBridge must install before schedule is called.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.FlowletRuntime;
import cn.com.nordeno.yita.runtime.PartitionRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YITA Partition.
 * one Flowlet can have many {@link Partition}s.
 */
@InterfaceAudience.Public
public class Partition {
    static final Logger LOG = LoggerFactory.getLogger(Partition.class);
    private final Flowlet flowlet;
    private final int partitionId;
    /**
     * Volatile so that a bridge installed by one thread is seen by schedulers on other threads; it
     * stays null until setBridge runs.
     */
    private volatile Bridge bridge = null;
    private PartitionState state;

    /**
     * Rejects a null owner and any ID outside 0 to partitionCount-1; for a flowlet with 4
     * partitions, IDs 0 to 3 pass and 4 throws.
     */
    protected Partition(Flowlet owner, int id) {
        if (owner == null) {
            throw new NullPointerException();
        }
        if (!(0 <= id && id < owner.getPartitionCount())) {
            throw new IllegalArgumentException();
        }

        this.partitionId = id;
        this.flowlet = owner;

        // The initial state chains to an UpstreamProcessing state; executing it while the workflow
        // is not running throws instead of advancing.
        this.state = new PartitionState(new UpstreamProcessing()) {
            @Override
            public Transition execute(Context context) {
                if (!owner.getWorkflow().isExecuting()) {
                    throw new IllegalStateException();
                }
                return Transition.NEXT;
            }
        };
    }

    public final Workflow getWorkflow() {
        return flowlet.getWorkflow();
    }

    public Flowlet getFlowlet() {
        return flowlet;
    }

    public final int getFlowletId() {
        return flowlet.getId();
    }

    public final int getId() {
        return partitionId;
    }

    public final Bridge getBridge() {
        return bridge;
    }

    @InterfaceAudience.Private
    public PartitionState getState() {
        return state;
    }

    @InterfaceAudience.Private
    protected final <K, V> ITask schedule(ProducerPushPort<K, V> port, Object tag) {

        // The volatile field is read once so that the null check and the call use the same bridge.
        Bridge b = bridge;
        if (b == null) {
            throw new IllegalStateException();
        }
        // A port owned by another flowlet is rejected.
        if (!flowlet.equals(port.getFlowlet())) {
            throw new IllegalArgumentException();
        }
        return b.schedule(port, tag);
    }

    @InterfaceAudience.Private
    protected final <K, V> ITask schedule(ProducerPushPort<K, V> port) {
        return schedule(port, null);
    }

    protected void prepare() {
    }

    protected void start() {
    }

    protected void upstreamComplete() {
    }

    protected void cleanup() {
    }

    final void setBridge(Bridge b) {
        this.bridge = b;
    }

    final PartitionRuntime createRuntime(FlowletRuntime rt) {
        // The host adapter lets the runtime replace this partition's state through onStateReady
        // and call the start, upstreamComplete and cleanup hooks at the matching flow events.
        return new PartitionRuntime(rt, new PartitionRuntime.PartitionHost() {
            @Override
            public Partition getPartition() {
                return Partition.this;
            }

            @Override
            public void onStateReady(PartitionState state) {
                Partition.this.state = state;
            }

            @Override
            public void onFlowStart() {
                Partition.this.start();
            }

            @Override
            public void onUpstreamDone() {
                Partition.this.upstreamComplete();
            }

            @Override
            public void onDownstreamDone() {
                Partition.this.cleanup();
            }
        });
    }

    @Override
    public String toString() {
        // Renders as the flowlet's string, a colon and the ID, such as X:3 for partition 3.
        StringBuilder sb = new StringBuilder();
        sb.append(flowlet);
        sb.append(":");
        sb.append(partitionId);
        return sb.toString();
    }

    @InterfaceAudience.Private
    public interface Bridge {

        Flow flow();

        PartitionRuntime runtime();

        boolean isRealTimeAcksComplete();


        <K, V> ITask schedule(ProducerPushPort<K, V> port, Object tag);
    }
}
