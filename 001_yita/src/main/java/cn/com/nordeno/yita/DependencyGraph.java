package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableIntArray;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FOR INTERNAL USE ONLY.
 * 
 * 表示工作流中各Flowlet之间的连接关系。
 * <p>
 * 该类维护了每个Flowlet的推流依赖、拉流依赖以及全部依赖，和对应的被依赖关系。
 * 拉流只有在边为依赖边时才计入。
 */
@InterfaceAudience.Private
public final class DependencyGraph {
	static final Logger log = LoggerFactory.getLogger(DependencyGraph.class);

	/** Dependency identifiers per Flowlet (refers to the id of a Flowlet), arranged as a two-dimensional matrix */
	final int[][] allDependencies;
	final int[][] allDependents;
	
	final int[][] pushDependencies;
	final int[][] pushDependents;
	
	/** Dependency identifiers for pulls per Flowlet, arranged as a two-dimensional matrix */
	final int[][] pullDependencies;
	final int[][] pullDependents;
	
	private final static int[] EMPTY = new int[0];
	
	/**
	 * All arrays are indexed by Flowlet id, so ids must lie in 0..getFlowletCount()-1.
	 */
	public DependencyGraph(Workflow workflow) {
		final int size = workflow.getFlowletCount();
		allDependencies = new int[size][];
		allDependents = new int[size][];
		
		pushDependencies = new int[size][];
		pushDependents = new int[size][];
		
		pullDependencies = new int[size][];
		pullDependents = new int[size][];
		
		for (Flowlet flowlet : workflow) {
			final int flowletId = flowlet.getId();
			
			// scratchIds is reused for the push, pull and dependent lists via reset. allIds
			// gathers push plus dependent-pull ids before its reset.
			final GrowableIntArray scratchIds = new GrowableIntArray(size);
			final GrowableIntArray allIds = new GrowableIntArray(size);
			
			// Build dependencies
			for (PushSlot<?, ?> slot : flowlet.pushSlots())
				for (Edge edge : slot.backEdges()) {
					// A back edge's target is the upstream Flowlet whose port pushes into this
					// slot.
					final int otherId = edge.getTargetFlowlet().getId();
					if (!scratchIds.contains(otherId))
						scratchIds.write(otherId);
					if (!allIds.contains(otherId))
						allIds.write(otherId);
				}
			pushDependencies[flowletId] = scratchIds.getTrimmedArray();
			Arrays.sort(pushDependencies[flowletId]);
			scratchIds.reset();

			for (PullPort<?, ?> port : flowlet.pullPorts())
				for (Edge edge : port.edges()) {
					// Only dependent pull edges are counted, so plain pulls add no ordering
					// constraint.
					if (((PullEdge<?, ?>)(edge)).isDependent()) {
						final int otherId = edge.getTargetFlowlet().getId();
						if (!scratchIds.contains(otherId))
							scratchIds.write(otherId);
						if (!allIds.contains(otherId))
							allIds.write(otherId);
					}
				}
			pullDependencies[flowletId] = scratchIds.getTrimmedArray();
			Arrays.sort(pullDependencies[flowletId]);
			scratchIds.reset();
			// This is the sorted union of push and dependent-pull sources, with each id listed
			// once. If Flowlet 2 both pushes to and is pulled by this Flowlet, 2 appears once.
			allDependencies[flowletId] = allIds.getTrimmedArray();
			Arrays.sort(allDependencies[flowletId]);
			allIds.reset();
			
			// Find dependents
			for (PushPort<?, ?> port : flowlet.pushPorts())
				for (Edge edge : port.edges()) {
					final int otherId = edge.getTargetFlowlet().getId();
					if (!scratchIds.contains(otherId))
						scratchIds.write(otherId);
					if (!allIds.contains(otherId))
						allIds.write(otherId);
					
				}
			// Unlike the dependency arrays, dependent arrays are not sorted and keep edge
			// discovery order.
			pushDependents[flowletId] = scratchIds.getTrimmedArray();
			scratchIds.reset();

			for (PullSlot<?, ?> slot : flowlet.pullSlots())
				for (BackEdge<?, ?, ?> backEdge : slot.backEdges()) {
					Edge edge = backEdge.getForwardEdge();
					assert edge instanceof PullEdge;
					if (((PullEdge<?, ?>)edge).isDependent()) {
						// Here the back edge's target is the forward edge's source, which is the
						// Flowlet pulling from this slot.
						final int otherId = backEdge.getTargetFlowlet().getId();
						if (!scratchIds.contains(otherId))
							scratchIds.write(otherId);
						if (!allIds.contains(otherId))
							allIds.write(otherId);
					}
				}
			pullDependents[flowletId] = scratchIds.getTrimmedArray();
			allDependents[flowletId] = allIds.getTrimmedArray();
		}
	}
	
	/**
	 * An out-of-range id returns the shared empty array instead of throwing. The arrays returned
	 * are the internal ones, so callers must not modify them.
	 */
	public final int[] getDependencies(int flowletId, DependencyType dependencyType) {
		if (0 <= flowletId && flowletId < allDependencies.length) {
			switch (dependencyType) {
				case PUSH:
					return pushDependencies[flowletId];
				case PULL:
					return pullDependencies[flowletId];
				case ALL:
					return allDependencies[flowletId];
				default:
					return EMPTY;
			}
		}
		return EMPTY;
	}
	
	public final int[] getDependencies(int flowletId) {
		// Bounds are checked against pushDependencies, which has the same length as every other
		// array here.
		return 0 <= flowletId && flowletId < pushDependencies.length ? allDependencies[flowletId] : EMPTY;
	}
	
	public final int[] getPushDependencies(int flowletId) {
		return 0 <= flowletId && flowletId < pushDependencies.length ? pushDependencies[flowletId] : EMPTY;
	}
	
	public final int[] getPullDependencies(int flowletId) {
		return 0 <= flowletId && flowletId < pullDependencies.length ? pullDependencies[flowletId] : EMPTY;
	}
	
	public final int[] getDependents(int flowletId, DependencyType dependencyType) {
		if (0 <= flowletId && flowletId < allDependencies.length) {
			switch (dependencyType) {
				case PUSH:
					return pushDependents[flowletId];
				case PULL:
					return pullDependents[flowletId];
				case ALL:
					return allDependents[flowletId];
				default:
					return EMPTY;
			}
		}
		return EMPTY;
	}

	/**
	 * Returns the push dependents only, not the combined set.
	 */
	public final int[] getDependents(int flowletId) {
		return 0 <= flowletId && flowletId < pushDependents.length ? pushDependents[flowletId] : EMPTY;
	}
	
	public final int[] getPushDependents(int flowletId) {
		return 0 <= flowletId && flowletId < pushDependents.length ? pushDependents[flowletId] : EMPTY;
	}
	
	public final int[] getPullDependents(int flowletId) {
		return 0 <= flowletId && flowletId < pullDependents.length ? pullDependents[flowletId] : EMPTY;
	}

}
