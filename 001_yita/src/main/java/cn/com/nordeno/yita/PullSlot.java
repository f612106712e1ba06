/*
 * Slot at the receiving end of pull edges; subclasses implement retrieve to look up the value for
 * a key within a flow, and the tag setters are re-typed so they can be chained.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * YITA PullSlot.
 */
@InterfaceAudience.Public
public abstract class PullSlot<K, V> extends Slot<K, V, PullEdge<K, V>> {

    protected PullSlot(Class<? extends Flowlet> ownerType, String tag) {
        super(ownerType, tag);
    }

    public PullSlot(String tag) {
        super(Flowlet.class, tag);
    }

    public PullSlot() {
        super(Flowlet.class, null);
    }

    @Override
    public PullSlot<K, V> setTag(String tag) {
        return (PullSlot<K, V>) super.setTag(tag);
    }

    @Override
    public PullSlot<K, V> setDefault() {
        return (PullSlot<K, V>) super.setDefault();
    }

    /**
     * Takes the flow that the lookup belongs to along with the key.
     */
    public abstract V retrieve(K key, Flow flow) throws IOException;
}
