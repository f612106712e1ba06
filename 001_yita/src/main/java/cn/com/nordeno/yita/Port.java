/*
 * Holds the outgoing edges from a port to slots and keeps both ends of each binding in step. bind
 * creates an edge through the subclass's newEdge, records it on the slot as a back edge and adds
 * it here. The flowlet form of bind looks up the target's default slot first. unbind drops edges
 * and tells each target to forget this port, while unbindFrom only removes edges on this side.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Iterator;

@InterfaceAudience.Public
public abstract class Port<K, V, E extends Edge<K, V>, T extends Slot<K, V, E>> extends Bindable<K, V> {
    /**
     * Edges leaving this port; bind keeps at most one per target slot.
     */
    private final ArrayList<E> edgeList = new ArrayList<E>();

    protected Port(Class<? extends Flowlet> ownerType, String tag) {
        super(ownerType, tag);
    }

    @Override
    public Port<K, V, E, T> setTag(String tag) {
        return (Port<K, V, E, T>) super.setTag(tag);
    }

    @Override
    public Port<K, V, E, T> setDefault() {
        return (Port<K, V, E, T>) super.setDefault();
    }

    @Override
    public boolean isBound() {
        return !edgeList.isEmpty();
    }

    public boolean isBound(Slot<K, V, E> ks) {
        for (E e : edgeList) {
            if (e.getTarget().equals(ks)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, so changing it changes the bindings without updating the targets.
     */
    public ArrayList<E> edges() {
        return edgeList;
    }

    /**
     * Binding the same slot twice throws IllegalBindingException; the back edge is added to the
     * slot before the edge is listed here.
     */
    public E bind(T binding) {
        for (E edge : edgeList) {
            if (edge.getTarget().equals(binding)) {
                throw new IllegalBindingException("edge already exists from " + this + " to " + binding);
            }
        }
        E edge = newEdge(binding);
        binding.asSlot().addBackEdge(edge);
        edgeList.add(edge);
        return edge;
    }

    /**
     * A flowlet with no default slot, or with a default slot of an incompatible type, is reported
     * as an IllegalBindingException.
     */
    public E bind(Flowlet target) {
        try {
            T slot = (T) getDefaultSlot(target);
            if (slot == null) {
                throw new IllegalBindingException((this.toString() + ": default target not defined for " + target));
            }
            return bind(slot);
        }
        catch (ClassCastException cce) {
            throw new IllegalBindingException((this.toString() + ": " + target + " default target has incompatible type"));
        }
    }

    /**
     * Accepts a slot with unknown type parameters and turns a failed cast into an
     * IllegalBindingException.
     */
    public E bindUnsafe(Slot<?, ?, ?> binding) {
        try {
            return bind((T) binding);
        }
        catch (ClassCastException e) {
            throw new IllegalBindingException(this.toString() + ": " + binding + " has incompatible type");
        }
    }

    @Override
    public void unbind(Bindable<?, ?> b) {
        // The iterator lets matching edges be removed while the list is walked; every matching
        // edge is removed, not only the first.
        Iterator<E> itr = edgeList.iterator();
        while (itr.hasNext()) {
            E curr = itr.next();
            if (curr.getTarget().equals(b)) {
                itr.remove();
                curr.getTarget().unbindFrom(this);
            }
        }
    }

    @Override
    public void unbind() {
        for (E curr : edgeList) {
            curr.getTarget().unbindFrom(this);
        }
        edgeList.clear();
    }

    @Override
    protected void unbindFrom(Bindable<?, ?> b) {
        Iterator<E> itr = edgeList.iterator();
        while (itr.hasNext()) {
            E curr = itr.next();
            if (curr.getTarget().equals(b)) {
                itr.remove();
            }
        }
    }

    protected abstract E newEdge(T target);

    protected abstract Slot<?, ?, ?> getDefaultSlot(Flowlet target);
}
