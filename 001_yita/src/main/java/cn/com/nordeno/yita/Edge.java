package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拓扑边<br>
 * 连接源Bindable与目标Bindable的边。
 * @see Bindable
 * 
 * @param <K> the associated key's type
 * @param <V> the associated value's type
 */
@InterfaceAudience.Public
public abstract class Edge<K, V> {
	protected static final Logger LOG = LoggerFactory.getLogger(Edge.class);	

	private final Bindable<K, V> source;
	private final Bindable<K, V> target;
	
	/**
	 * 创建从源节点到目标节点的边；两者必须已被同一工作流中的Flowlet拥有，且不能相同。
	 */
	protected Edge(Bindable<K, V> source, Bindable<K, V> target) {
		// Checks run in this order so that each getFlowlet and getWorkflow result is known to be
		// non-null before it is dereferenced.
		if (source == null || target == null)
			throw new NullPointerException();
		
		//	Sanity check
		if (source.getFlowlet() == null)
			throw new IllegalBindingException(source + " is unowned");
		if (target.getFlowlet() == null)
			throw new IllegalBindingException(target + " is unowned");
		if (source.getFlowlet().getWorkflow() == null)
			throw new IllegalBindingException(source + " is not in a workflow");
		if (target.getFlowlet().getWorkflow() == null)
			throw new IllegalBindingException(target + " is not in a workflow");
		// Workflows are compared with equals, not identity.
		if (!source.getFlowlet().getWorkflow().equals(target.getFlowlet().getWorkflow()))
			throw new IllegalBindingException(source + " and " + target + " are within different workflows");
		// Only the identical Bindable is rejected. Two different Bindables of the same Flowlet may
		// still be connected.
		if (source == target)
			throw new IllegalBindingException(source + " and " + target + " would result in reflexive cycle");
		
		this.source = source;
		this.target = target;
	}

	/** 返回源节点. */
	public Bindable<K, V> getSource() {
		return source;
	}

	/** 返回包含源节点的Flowlet对象 */
	public Flowlet getSourceFlowlet() {
		return source.getFlowlet();
	}
	
	/** 返回目标节点. */
	public Bindable<K, V> getTarget() {
		return target;
	}
	
	/** 返回目标节点所在的Flowlet. */
	public Flowlet getTargetFlowlet() {
		return target.getFlowlet();
	}
	
	/**
	 * 返回源、目标Flowlet分区数量中的较小值。
	 * @return	返回源目标Flowlet的最小分区数
	 */
	public final int getCommonPartitionCount() {
		// For example, a source with 8 partitions and a target with 4 gives 4. Both ends must
		// still be owned when this is called.
		return Math.min(source.getFlowlet().getPartitionCount(), target.getFlowlet().getPartitionCount());
	}
	
	/** Return user-friendly representation. */
	@Override
	public String toString() {
		return super.toString() + "[from: " + source + " to: " + target + "]";
	}
}
