package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * An Edge running opposite to a forward Edge, from its target back to its source.
 */
@InterfaceAudience.Public
public class BackEdge<K, V, T extends Edge<K, V>> extends Edge<K, V> {
	private final T forwardEdge;

	protected BackEdge(T forwardEdge) {
		// Target and source are swapped, so the Edge ownership and workflow checks run on the
		// reversed pair.
		super(forwardEdge.getTarget(), forwardEdge.getSource());
		this.forwardEdge = forwardEdge;
	}

	public T getForwardEdge() {
		return forwardEdge;
	}

}
