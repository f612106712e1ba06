/*
 * Partition state that drains a flowlet's bound producer ports once upstream input has finished:
 * execute schedules one producer task per bound port, tagged with a private marker, and records
 * how many are outstanding. Each completed producer task lowers that count, and the state advances
 * when it reaches zero, or at once if no port is bound. Any producer task scheduled without the
 * marker is rejected with an IllegalStateException. The next state defaults to TERMINAL.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@InterfaceAudience.Private
public class UpstreamComplete extends PartitionState {

    // Tag marking the producer tasks scheduled by this state
    private static final Object completionTag = new Object() {

        // Gives the marker a readable name in task output; equality stays identity-based, so no
        // other object matches it.
        @Override
        public final String toString() {
            return UpstreamComplete.class.getCanonicalName();
        }
    };
    private final AtomicInteger pendingProducers = new AtomicInteger(0);

    public UpstreamComplete() {
        this(TERMINAL);
    }

    public UpstreamComplete(PartitionState nextState) {
        super(nextState);
    }

    @Override
    public Transition execute(Context context) {
        int producers = 0;
        List<ProducerPushPort<?, ?>> producerPushPorts = (List) context.getFlowlet().producers();
        for (ProducerPushPort<?, ?> port : producerPushPorts) {
            if (port.isBound()) {
                ++producers;
            }
        }

        if (producers > 0) {
            // Set before scheduling so a task finishing during the loop decrements from the full
            // count; with two bound ports completions take it from 2 to 1, then 1 to 0, and only
            // the second advances.
            pendingProducers.set(producers);
            Partition partition = context.getPartition();
            for (ProducerPushPort<?, ?> port : producerPushPorts) {
                if (port.isBound()) {
                    partition.schedule(port, completionTag);
                }
            }
        }

        return Transition.nextIf(producers <= 0);
    }

    @Override
    public void taskScheduled(Context context, ITask task) {
        // Tasks of other types pass through unchecked.
        if (ITask.Type.PRODUCER.equals(task.getType()) && !completionTag.equals(task.getTag())) {
            StringBuilder builder = new StringBuilder();
            builder.append(context.getPartition());
            builder.append(": illegal task scheduled: ");
            builder.append(task);
            throw new IllegalStateException(builder.toString());
        }
    }

    @Override
    public Transition taskComplete(Context context, ITask task) {
        if (ITask.Type.PRODUCER.equals(task.getType())) {
            return Transition.nextIf(pendingProducers.decrementAndGet() <= 0);
        } else {
            return Transition.NONE;
        }
    }
}
