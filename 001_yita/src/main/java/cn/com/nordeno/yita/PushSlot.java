/*
 * Input end of a push connection; concrete subclasses implement accept to take each key, value and
 * flow delivered to them, and the covariant overrides keep chained setTag and setDefault calls
 * typed as PushSlot.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Public
public abstract class PushSlot<K, V> extends Slot<K, V, PushEdge<K, V>> {

    protected PushSlot(Class<? extends Flowlet> ownableClass, String tag) {
        super(ownableClass, tag);
    }

    public PushSlot(String tag) {
        super(Flowlet.class, tag);
    }

    public PushSlot() {
        super(Flowlet.class, null);
    }

    @Override
    public PushSlot<K, V> setTag(String tag) {
        return (PushSlot<K, V>) super.setTag(tag);
    }

    @Override
    public PushSlot<K, V> setDefault() {
        return (PushSlot<K, V>) super.setDefault();
    }

    /**
     * Any IOException thrown here propagates to whoever called accept.
     */
    public abstract void accept(K key, V value, Flow flow) throws IOException;
}
