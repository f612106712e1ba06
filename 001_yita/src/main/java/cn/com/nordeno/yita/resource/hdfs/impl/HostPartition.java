/*
 * Collects the file fragments assigned to one partition on a host. The allocator returns this same
 * list under the partition id, so addFragment fills the result directly, keeping only the
 * FileFragmentInfo.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;

import java.util.ArrayList;

@InterfaceAudience.Private
final class HostPartition
{
	private final ArrayList<FileFragmentInfo> fragments;
	private final HostCandidate host;
	private final int partitionId;

	HostPartition(int partitionId, HostCandidate host)
	{
		this.fragments = new ArrayList<FileFragmentInfo>();
		this.partitionId = partitionId;
		this.host = host;
	}

	int getPartitionId()
	{
		return partitionId;
	}

	ArrayList<FileFragmentInfo> getFragments()
	{
		return fragments;
	}

	void addFragment(FragmentPlacement fragPlace)
	{
		fragments.add(fragPlace.getFragmentInfo());
	}
}
