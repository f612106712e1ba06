/*
 * Input side of a binding that records each connection as a BackEdge in one list, from which
 * isBound, backEdges and the unbind methods all work. Unbinding is two-sided: unbind removes local
 * back edges and calls unbindFrom on each matching target so it drops its own record, while
 * unbindFrom only removes locally, which keeps the two sides from calling each other endlessly.
 * Edges enter only through addBackEdge.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the input port for a {@link Flowlet}.
 *
 * @param <K>
 * @param <V>
 * @param <E>
 */
@InterfaceAudience.Public
public class Slot<K, V, E extends Edge<K, V>>
        extends Bindable<K, V> {

    private final List<BackEdge<K, V, E>> edges = new ArrayList<BackEdge<K, V, E>>();
    /**
     * A read-only view over edges, so callers see later additions and removals but cannot change
     * the list through it.
     */
    private final List<BackEdge<K, V, E>> unmodifiableBackEdges = Collections.unmodifiableList(edges);

    /**
     * Constructs a disconnected Slot with the given tag
     *
     * @param ownableClass classinfo for owning Flowlet
     * @param tag
     */
    protected Slot(Class<? extends Flowlet> ownableClass, String tag) {
        super(ownableClass, tag);
    }

    @Override
    public Slot<K, V, E> setTag(String tag) {
        return (Slot<K, V, E>) super.setTag(tag);
    }

    @Override
    public Slot<K, V, E> setDefault() {
        return (Slot<K, V, E>) super.setDefault();
    }

    @Override
    public boolean isBound() {
        return !edges.isEmpty();
    }

    /**
     * Linear scan that returns true as soon as any back edge's target equals the given port.
     */
    public boolean isBound(Port<K, V, ?, ?> port) {
        for (Edge<K, V> e : edges) {
            if (e.getTarget().equals(port)) {
                return true;
            }
        }
        return false;
    }

    public List<BackEdge<K, V, E>> backEdges() {
        return unmodifiableBackEdges;
    }

    @Override
    public void unbind(Bindable<?, ?> target) {
        // Removing through the iterator avoids a ConcurrentModificationException while scanning; a
        // target matched by several back edges is told to unbind once per match.
        Iterator<BackEdge<K, V, E>> iterator = edges.iterator();
        while (iterator.hasNext()) {
            Edge<K, V> edge = iterator.next();
            if (edge.getTarget().equals(target)) {
                iterator.remove();
                edge.getTarget().unbindFrom(this);
            }
        }
    }

    @Override
    public void unbind() {
        // Every target is notified before the list is cleared, since clearing first would leave
        // nothing to walk.
        for (Edge<K, V> edge : edges) {
            edge.getTarget().unbindFrom(this);
        }
        edges.clear();
    }

    @Override
    protected void unbindFrom(Bindable<?, ?> target) {
        Iterator<BackEdge<K, V, E>> iterator = edges.iterator();
        while (iterator.hasNext()) {
            BackEdge<K, V, E> edge = iterator.next();
            if (edge.getTarget().equals(target)) {
                iterator.remove();
            }
        }
    }

    /**
     * Rejects null up front so the list never holds a BackEdge wrapping null; duplicates are not
     * checked and are kept.
     */
    final void addBackEdge(E edge) {
        if (edge == null) {
            throw new NullPointerException();
        }
        edges.add(new BackEdge<K, V, E>(edge));
    }

    Slot<K, V, E> asSlot() {
        return this;
    }
}
