/*
 * Maps every flowlet partition of a workflow to a scheduling group. Flowlets joined by synchronous
 * push edges are merged into disjoint regions, and each region takes as many consecutive group
 * numbers as its largest partition count, with partition i of each member flowlet landing in group
 * base+i. The constructor fills both directions: flowletGroups by flowlet id and partition, and
 * groupFlowlets listing all flowlet ids of a group's region. minPriority then reduces a group to
 * the lowest Messenger priority among those flowlets.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PushEdge;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private public class WorkflowGroups
	{
	static final Logger logger = LoggerFactory.getLogger(Scheduler.class);
	private final int[][] flowletGroups;
	private final int[][] groupFlowlets;
	private int groupCount = 0;

	public WorkflowGroups(final Workflow workflow)
		{
		if (workflow == null) {throw new NullPointerException();}

		// construct workgroups from flowlets associated with synchronous flows

		LinkedList<HashSet<Flowlet>> syncRegions = new LinkedList<HashSet<Flowlet>>();

		// Indexed by flowlet id, so ids must lie in 0 to flowletCount-1.
		flowletGroups = new int[workflow.getFlowletCount()][];

		for (final Flowlet flowlet : workflow)
			{
			final int[] groups = new int[flowlet.getPartitionCount()];

			// -1 marks an unassigned partition; every flowlet ends up in some region, so the loop
			// below overwrites these.
			Arrays.fill(groups, -1);

			flowletGroups[flowlet.getId()] = groups;

			collectSyncRegion(flowlet, syncRegions);
			}

		ArrayList<GrowableIntArray> regionByGroup = new ArrayList<GrowableIntArray>();

		for (HashSet<Flowlet> set : syncRegions)
			{
			int max = 0;

			final GrowableIntArray regionFlowletIds = new GrowableIntArray(set.size());

			for (Flowlet flowlet : set)
				{
				final int id = flowlet.getId();
				final int partitionCount = flowlet.getPartitionCount();

				// For example, with groupCount 0 and a region holding A (2 partitions) and B (3),
				// A gets groups 0,1 and B gets 0,1,2; max is 3 and groupCount becomes 3.
				for (int i = 0; i < partitionCount; i++) {flowletGroups[id][i] = groupCount + i;}

				max = Math.max(max, partitionCount);

				regionFlowletIds.write(id);
				}

			// All groups of a region share one regionFlowletIds object, so each gets the full flowlet list of
			// the region, even flowlets with fewer partitions.
			for (int i = 0; i < max; i++) {regionByGroup.add(regionFlowletIds);}

			if (regionFlowletIds.count() > 1 && logger.isDebugEnabled()) {logger.debug("Found synchronous region: {}", regionFlowletIds);}

			groupCount += max;
			}

		if (logger.isTraceEnabled()) {for (int i = 0; i < flowletGroups.length; i++) {logger.trace("Flowlet {} group assignments: {}", i, flowletGroups[i]);}}

		assert regionByGroup.size() == groupCount;

		groupFlowlets = new int[groupCount][];

		// cache arrays of flowlet IDs per group

		for (int i = 0, s = regionByGroup.size(); i < s; i++)
			{
			final GrowableIntArray regionFlowletIds = regionByGroup.get(i);

			// copyOf trims the growable array's backing storage down to the ids actually written.
			groupFlowlets[i] = Arrays.copyOf(regionFlowletIds.getArray(), regionFlowletIds.count());
			}

		if (logger.isTraceEnabled()) {for (int i = 0; i < groupFlowlets.length; i++) {logger.trace("Group {} flowlet assignments: {}", i, groupFlowlets[i]);}}
		}

	public final int getGroup(final int flowletId, final int partition)
		{
		return flowletGroups[flowletId][partition];
		}

	/**
	 * Smallest priorityOf over the group's flowlets, or -1 when the group has none.
	 */
	public final int minPriority(Messenger priorities, final int group)
		{
		int min = -1;

		int[] ids = groupFlowlets[group];

		for (int id : ids)
			{
			final int priority = priorities.priorityOf(id);

			// The first id seeds min; later ones keep the smaller value, so priorities 4, 2, 7
			// give 2.
			min = (min >= 0) ? Math.min(min, priority) : priority;
			}

		return min;
		}

	public final int getGroupCount() {return groupCount;}

	/**
	 * Builds the set of this flowlet plus its direct synchronous targets, then absorbs and removes
	 * every existing region that shares a member, so the regions stay pairwise disjoint. For
	 * example, regions {A,B} and {C}, with D pushing synchronously to B, become {C} and {D,B,A}.
	 */
	private void collectSyncRegion(final Flowlet flowlet, LinkedList<HashSet<Flowlet>> syncRegions)
		{
		HashSet<Flowlet> syncFlowlets = new HashSet<Flowlet>();

		syncFlowlets.add(flowlet);

		for (PushPort<?, ?> port : flowlet.pushPorts())
			{
			for (PushEdge<?, ?> edge : port.edges())
				{
				if (edge.getFlowType().isSynchronous())
					{
					final Flowlet target = edge.getTargetFlowlet();

					syncFlowlets.add(target);
					}
				}
			}

		ListIterator<HashSet<Flowlet>> itr = syncRegions.listIterator();

		while (itr.hasNext())
			{
			final HashSet<Flowlet> set = itr.next();

			if (intersects(syncFlowlets, set))
				{
				syncFlowlets.addAll(set);

				// replace set in container
				itr.remove();
				}
			}

		syncRegions.add(syncFlowlets);
		}

	private boolean intersects(final HashSet<Flowlet> a, final HashSet<Flowlet> b)
		{
		assert a != null && b != null;

		for (Flowlet flowlet : a) {if (b.contains(flowlet)) {return true;}}

		return false;
		}
	}
