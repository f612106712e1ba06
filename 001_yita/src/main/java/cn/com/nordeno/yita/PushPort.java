/*
 * Output end of a push connection: binding it to a PushSlot creates a PushEdge through newEdge,
 * and getDefaultSlot picks the flowlet's default push slot when no slot is named. It also carries
 * the PushPolicy for its output.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class PushPort<K, V>
        extends Port<K, V, PushEdge<K, V>, PushSlot<K, V>> {
    /**
     * Starts as PassThrough, type NONE; setPolicy does not check for null, so getPolicy returns
     * whatever was last set.
     */
    PushPolicy policy = new PushPolicy.PassThrough(); // by default

    protected PushPort(Class<? extends Flowlet> ownableClass, String tag) {
        super(ownableClass, tag);
    }

    public PushPort(String tag) {
        this(Flowlet.class, tag);
    }

    public PushPort() {
        this(Flowlet.class, null);
    }

    @Override
    public PushPort<K, V> setTag(String tag) {
        return (PushPort<K, V>) super.setTag(tag);
    }

    @Override
    public PushPort<K, V> setDefault() {
        return (PushPort<K, V>) super.setDefault();
    }

    /**
     * The edge is built from target.asSlot(), which returns the slot itself, so the edge refers
     * directly to that slot object.
     */
    @Override
    protected final PushEdge<K, V> newEdge(PushSlot<K, V> target) {
        return new PushEdge<K, V>(this, (PushSlot<K, V>) target.asSlot());
    }

    @Override
    protected final PushSlot<?, ?> getDefaultSlot(Flowlet flowlet) {
        return flowlet.pushSlots().getDefault();
    }

    public PushPolicy getPolicy() {
        return policy;
    }

    public PushPort<K, V> setPolicy(PushPolicy policy) {
        this.policy = policy;
        return this;
    }
}
