/*
 * Tracks one slave host during allocation: the partitions it runs, the pending fragments with a
 * replica on it, and the running cost of fragments already given to it. A fragment's cost is its
 * length scaled by 1/4096, multiplied by the host's coefficient when the host holds no replica.
 * Cheap hosts therefore attract fragments until their totalCost catches up.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

@InterfaceAudience.Private
final class HostCandidate
{
	private final ArrayList<HostPartition> partitions;
	private final LinkedList<FragmentPlacement> fragments;
	private final double coefficient;
	private final Integer hostId;
	private final String hostName;
	/**
	 * Number of pending placements in fragments. It drops only when remove actually finds the
	 * placement.
	 */
	private int fragmentCount;
	private int assignedCount;
	private int nextPartitionIndex;
	private double totalCost;

	HostCandidate(int hostId, String hostName, double coefficient)
	{
		this.partitions = new ArrayList<HostPartition>();
		this.fragments = new LinkedList<FragmentPlacement>();
		this.fragmentCount = 0;
		this.assignedCount = 0;
		this.nextPartitionIndex = -1;
		this.totalCost = 0;
		this.hostId = hostId;
		this.hostName = hostName;
		this.coefficient = coefficient;
	}

	Integer getHostId()
	{
		return hostId;
	}

	String getHostName()
	{
		return hostName;
	}

	boolean hasPartitions()
	{
		return partitions.size() > 0;
	}

	void addPartition(HostPartition part)
	{
		partitions.add(part);
	}

	Collection<Integer> getPartitionIds()
	{
		ArrayList<Integer> partIds = new ArrayList<Integer>();
		for (HostPartition part : partitions)
			partIds.add(part.getPartitionId());
		return partIds;
	}

	ArrayList<HostPartition> getPartitions()
	{
		return partitions;
	}

	int getPartitionCount()
	{
		return partitions.size();
	}

	void addFragment(FragmentPlacement fp)
	{
		fragments.add(fp);
		fragmentCount++;
	}

	void removeFragment(FragmentPlacement fp)
	{
		if (fragments.remove(fp))
			fragmentCount--;
	}

	int getFragmentCount()
	{
		return fragmentCount;
	}

	double costIfAdded(FragmentPlacement fp)
	{
		return totalCost + fragmentCost(fp);
	}

	int getAssignedCount()
	{
		return assignedCount;
	}

	void assignFragment(FragmentPlacement frag)
	{
		nextPartition().addFragment(frag);
		totalCost += fragmentCost(frag);
		assignedCount++;
	}

	/**
	 * Round-robin over partitions starting from index -1, so with three partitions successive
	 * calls give 0, 1, 2, 0. partitions must be non-empty.
	 */
	private final HostPartition nextPartition()
	{
		nextPartitionIndex = (nextPartitionIndex + 1) % partitions.size();
		return partitions.get(nextPartitionIndex);
	}

	/**
	 * Example: a fragment of length 8192 costs 2.0 on a replica host and 2.4 elsewhere when the
	 * coefficient is 1.2.
	 */
	private final double fragmentCost(FragmentPlacement frag)
	{
		final double total = frag.getLength() * (1 / 4096.0);
		return frag.hasHost(this) ? total : coefficient * total;
	}
}
