/*
 * Describes one push connection from a PushPort to a PushSlot and holds two optional per-edge
 * overrides, a partitioner and a flow type. Each getter returns the override when one is set and
 * otherwise falls back to the target flowlet's setting, so an edge with no overrides follows
 * whatever the receiving flowlet declares. Setters return the edge so calls chain, for example
 * edge.broadcast().local().
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.partitioner.Partitioner;

@InterfaceAudience.Public
public class PushEdge<K, V> extends Edge<K, V> {

    /**
     * Null means no override; setPartitioner(null) or setFlowType(null) restores the fallback to
     * the target flowlet.
     */
    private Partitioner partitioner = null;
    private FlowType flowType = null;

    protected PushEdge(PushPort<K, V> source, PushSlot<K, V> target) {
        super(source, target);
    }

    @Override
    public PushPort<K, V> getSource() {
        return (PushPort<K, V>) super.getSource();
    }

    @Override
    public PushSlot<K, V> getTarget() {
        return (PushSlot<K, V>) super.getTarget();
    }

    public boolean isBroadcasting() {
        return getPartitioner() == Partitioner.BROADCAST;
    }

    /**
     * Identity comparison against BROADCAST, so for any one partitioner result exactly one of
     * isBroadcasting and isPartitioning is true.
     */
    public boolean isPartitioning() {
        return getPartitioner() != Partitioner.BROADCAST;
    }

    public Partitioner getPartitioner() {
        if (partitioner != null) {
            return partitioner;
        }

        return getTargetFlowlet().getPartitioner();
    }

    public PushEdge<K, V> setPartitioner(Partitioner partitioner) {
        this.partitioner = partitioner;
        return this;
    }

    public PushEdge<K, V> broadcast() {
        return setPartitioner(Partitioner.BROADCAST);
    }

    public final FlowType getFlowType() {
        return flowType == null ? getTargetFlowlet().getFlowType() : flowType;
    }

    public PushEdge<K, V> setFlowType(FlowType flowType) {
        this.flowType = flowType;
        return this;
    }

    public final PushEdge<K, V> synchronous() {
        return setFlowType(FlowType.SYNCHRONOUS);
    }

    public final PushEdge<K, V> local() {
        return setFlowType(FlowType.LOCAL);
    }

    public final PushEdge<K, V> global() {
        return setFlowType(FlowType.GLOBAL);
    }
}
