/*
 * Holds one candidate host for the fragment being placed, with the cost, locality and counts that
 * hosts are ranked by. The allocator keeps two instances. For each host in turn it fills one with
 * assign, tests it with isBetterThan against the current best, and copies the winner over with
 * copyFrom. reset clears the best before each new fragment.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.util.Maths;

class AllocationState
{
	HostCandidate host;
	double cost; // 分配该分片后主机的成本
	boolean local;
	int refCount; // 引用该主机的候选分片数
	int prefCount; // 分片位于该主机上的次数
	int index;

	AllocationState()
	{
		host = null;
		cost = Double.MAX_VALUE;
		local = false;
		refCount = -1;
		prefCount = -1;
		index = -1;
	}

	boolean isEmpty()
	{
		return host == null;
	}

	/**
	 * Cost decides first. On a tie, a non-local state never wins and a local one beats a non-local
	 * one. Between two local states, the host fewer pending fragments still reference wins, then
	 * the one holding more replicas. For example, with equal costs, both local and refCount 3
	 * against 5, this state wins. An empty state never wins.
	 */
	boolean isBetterThan(AllocationState other, double ce)
	{
		if (isEmpty())
			return false;

		int c = Maths.compare(this.cost, other.cost, ce);
		if (c < 0)
			return true;
		if (c > 0)
			return false;

		if (!this.local)
			return false;
		if (!other.local)
			return true;

		if (this.refCount < other.refCount)
			return true;

		if (this.refCount > other.refCount)
			return false;

		if (this.prefCount > other.prefCount)
			return true;

		return false;
	}

	void assign(HostCandidate host, FragmentPlacement placement, int index)
	{
		this.host = host;
		this.cost = host.costIfAdded(placement);
		this.local = placement.hasHost(host);
		this.refCount = host.getFragmentCount();
		this.prefCount = placement.getCount(host);
		this.index = index;
	}

	void copyFrom(AllocationState other)
	{
		this.host = other.host;
		this.cost = other.cost;
		this.local = other.local;
		this.refCount = other.refCount;
		this.prefCount = other.prefCount;
		this.index = other.index;
	}

	void reset()
	{
		this.host = null;
		this.cost = Double.MAX_VALUE;
		this.local = false;
		this.refCount = -1;
		this.prefCount = -1;
		this.index = -1;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[host: ");
		builder.append((host != null ? host.getHostId() : "(null)"));
		builder.append(" local: ");
		builder.append(local);
		builder.append(" ref: ");
		builder.append(refCount);
		builder.append(" pref: ");
		builder.append(prefCount);
		builder.append(" cost: ");
		builder.append(cost);
		builder.append(" idx: ");
		builder.append(index);
		builder.append(']');
		return builder.toString();
	}
}
