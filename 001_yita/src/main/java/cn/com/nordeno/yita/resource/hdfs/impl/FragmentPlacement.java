/*
 * Ties one file fragment to the candidate hosts that hold a replica of its byte range, counting
 * how often each host appears in the replica listing.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

@InterfaceAudience.Private
final class FragmentPlacement
{
	/**
	 * Keys are only hosts the allocator accepted as candidates. A host missing here counts as
	 * remote, and getCount reports 0 for it.
	 */
	final HashMap<HostCandidate, Integer> hostCounts;
	final FileFragmentInfo fragmentInfo;

	FragmentPlacement(FileFragmentInfo frag)
	{
		this.hostCounts = new HashMap<HostCandidate, Integer>();
		assert (frag != null);
		this.fragmentInfo = frag;
	}

	boolean hasHost(HostCandidate host)
	{
		return hostCounts.containsKey(host);
	}

	Integer getCount(HostCandidate host)
	{
		final Integer count = hostCounts.get(host);
		return count != null ? count : 0;
	}

	Collection<HostCandidate> getHosts()
	{
		return hostCounts.keySet();
	}

	Collection<Integer> getHostIds()
	{
		ArrayList<Integer> hostIds = new ArrayList<Integer>();
		for (HostCandidate host : hostCounts.keySet())
			hostIds.add(host.getHostId());
		return hostIds;
	}

	void addHost(HostCandidate host)
	{
		Integer o = hostCounts.get(host);
		final int v;

		if (o != null)
			v = o + 1;
		else
			v = 1;

		hostCounts.put(host, v);
	}

	/**
	 * Called once the fragment is placed, so each candidate host drops it and its fragment count
	 * falls to the fragments still waiting.
	 */
	void unlinkFromHosts()
	{
		for (HostCandidate host : hostCounts.keySet())
			host.removeFragment(this);
	}

	double getLength()
	{
		return fragmentInfo.getLength();
	}

	FileFragmentInfo getFragmentInfo()
	{
		return fragmentInfo;
	}
}
