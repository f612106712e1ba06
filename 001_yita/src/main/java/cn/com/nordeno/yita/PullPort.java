/*
 * Port whose edges are PullEdges to PullSlots; it supplies the edge factory and the default-slot
 * lookup that Port.bind uses.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * YITA PullPort.
 */
@InterfaceAudience.Public
public class PullPort<K, V> extends Port<K, V, PullEdge<K, V>, PullSlot<K, V>> {

    protected PullPort(Class<? extends Flowlet> ownerType, String tag) {
        super(ownerType, tag);
    }

    public PullPort(String tag) {
        super(Flowlet.class, tag);
    }

    public PullPort() {
        super(Flowlet.class, null);
    }

    @Override
    public PullPort<K, V> setTag(String tag) {
        return (PullPort<K, V>) super.setTag(tag);
    }

    @Override
    public PullPort<K, V> setDefault() {
        return (PullPort<K, V>) super.setDefault();
    }

    @Override
    protected final PullEdge<K, V> newEdge(PullSlot<K, V> target) {
        // The edge targets target.asSlot() rather than the binding object itself.
        return new PullEdge<K, V>(this, (PullSlot<K, V>) target.asSlot());
    }

    @Override
    protected final PullSlot<?, ?> getDefaultSlot(Flowlet target) {
        // Uses the target flowlet's default pull slot; a null result makes Port.bind(Flowlet)
        // throw.
        return target.pullSlots().getDefault();
    }
}
