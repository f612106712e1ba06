/*
 * Edge from a PullPort to a PullSlot with a dependent flag, which is true by default and can be
 * set in a call chain.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * YITA PullEdge.
 */
@InterfaceAudience.Public
public class PullEdge<K, V> extends Edge<K, V> {
    private boolean dependent = true;

    /**
     * The constructor is package-private, so edges come from PullPort.newEdge.
     */
    PullEdge(PullPort<K, V> source, PullSlot<K, V> target) {
        super(source, target);
    }

    /**
     * The casts hold because the constructor only accepts a PullPort source and a PullSlot target.
     */
    @Override
    public PullPort<K, V> getSource() {
        return (PullPort<K, V>) super.getSource();
    }

    @Override
    public PullSlot<K, V> getTarget() {
        return (PullSlot<K, V>) super.getTarget();
    }

    public boolean isDependent() {
        return dependent;
    }

    public PullEdge<K, V> dependent(boolean value) {
        this.dependent = value;
        return this;
    }
}
