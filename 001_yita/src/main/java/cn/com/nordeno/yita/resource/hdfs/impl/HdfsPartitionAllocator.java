/*
 * Spreads a flowlet's input fragments over the slave hosts that run its partitions, preferring
 * hosts that store the fragment's data. allocateFragments builds a HostCandidate for each slave
 * with partitions and wraps each fragment in a FragmentPlacement listing its replica hosts. It
 * then places fragments one by one with a greedy scan over AllocationState snapshots. Each
 * fragment goes to a round-robin partition of the winning host, and those partition lists are what
 * the returned map exposes.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PartitionAllocation;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.hdfs.HdfsInputFile;
import cn.com.nordeno.yita.resource.hdfs.HdfsReaderProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据分区分配器
 */
@InterfaceAudience.Private
public class HdfsPartitionAllocator
{
	static final Logger logger = LoggerFactory.getLogger(HdfsReaderProvider.class);

	/**
	 * Throws NullPointerException if any argument is null. An empty fragments collection makes the
	 * method cut one fragment per HDFS block of files instead.
	 */
	public static final Map<Integer, List<? extends FragmentInfo>> allocateFragments(
			Collection<? extends FragmentInfo> fragments, Flowlet flowlet, List<HdfsInputFile> files)
	{
		if (fragments == null || flowlet == null || files == null)
			throw new NullPointerException();

		// Holds the partitions' own fragment lists, not copies, so assignments made further down
		// show up here without another put.
		final HashMap<Integer, List<? extends FragmentInfo>> fragMap = new HashMap<Integer, List<? extends FragmentInfo>>();
		final Workflow workflow = flowlet.getWorkflow();
		final ArrayList<HostCandidate> hosts = new ArrayList<HostCandidate>();
		final List<Value> coeffOpts = YITA.getInstance().getConfig()
				.getValues("hdfs.remote.coefficient");
		final PartitionAllocation partAlloc = workflow.getPartitionAllocation();
		final YITA engine = YITA.getInstance();

		for (int i = 0, size = YITA.getInstance().getNumSlaves(); i < size; i++)
		{
			List<Integer> partitionIds = partAlloc.getPartitionIDs(i, flowlet.getId());
			if (!partitionIds.isEmpty())
			{
				double remoteCoeff;
				// Entry i of hdfs.remote.coefficient is used if present, else entry 0, else 0.2.
				// With none configured, a remote fragment costs 1.2 times a local one.
				if (coeffOpts.isEmpty())
					remoteCoeff = 0.2;
				else if (coeffOpts.size() > i)
					remoteCoeff = coeffOpts.get(i).get(0.2);
				else
					remoteCoeff = coeffOpts.get(0).get(0.2);
				final HostCandidate host = new HostCandidate(i, engine.getSlaveHost(i).getCanonicalHostName(),
						1.0 + remoteCoeff);

				for (Integer partId : partitionIds)
				{
					HostPartition partition = new HostPartition(partId, host);
					fragMap.put(partId, partition.getFragments());
					host.addPartition(partition);
				}
				if (host.hasPartitions())
					hosts.add(host);
			}
		}

		if (logger.isDebugEnabled())
			for (HostCandidate host : hosts)
				logger.debug("{} (id: {}) parts: {} {}", host.getHostName(), host.getHostId(), host.getPartitionCount(),
						host.getPartitionIds());

		final ArrayList<FragmentPlacement> fragPlacements = new ArrayList<FragmentPlacement>();

		// 初始化fragPlacements
		if (fragments.isEmpty())
		{
			// Synthesized fragments: one per block, with offset and length taken from the block
			// and tagged with the file id and size.
			for (HdfsInputFile file : files)
				for (HdfsInputFile.BlockInformation block : file.getBlocks())
				{
					final FileFragmentInfo frag = new FileFragmentInfo(file.getId(),
							block.getOffset(), block.getLength(), file.getSize());
					final FragmentPlacement placement = new FragmentPlacement(frag);

					for (Integer hostId : file.getHostIds(frag.getOffset(), frag.getLength()))
					{
						// Replica hosts that are not candidates are dropped. A fragment whose
						// replicas all sit elsewhere therefore pays the remote cost on every host.
						final HostCandidate host = findHost(hosts, hostId);
						if (host != null) // 如果位于非可用主机, 则不添加
							placement.addHost(host);
					}
					if (logger.isDebugEnabled())
						logger.debug("(synth) new fragment: {} hosts: {}", frag, placement.getHostIds());
					fragPlacements.add(placement);
				}
		}
		else
		{
			for (FragmentInfo fragment : fragments)
			{
				assert ((fragment instanceof FileFragmentInfo));

				final FileFragmentInfo frag = (FileFragmentInfo) fragment;
				final FragmentPlacement placement = new FragmentPlacement(frag);

				// getSourceId serves as an index into files to find the file whose replica hosts
				// are looked up.
				for (Integer hostId : files.get(frag.getSourceId()).getHostIds(frag.getOffset(),
						frag.getLength()))
				{
					final HostCandidate host = findHost(hosts, hostId);
					if (host != null) // 如果位于非可用主机, 则不添加
						placement.addHost(host);
				}
				if (logger.isDebugEnabled())
					logger.debug("(native) new fragment: {} hosts: {}", frag, placement.getHostIds());
				fragPlacements.add(placement);
			}
		}

		final HashSet<HostCandidate> localHosts = new HashSet<HostCandidate>();

		// Registers each fragment with its replica hosts. These registrations feed refCount and
		// are removed by unlinkFromHosts after each placement.
		for (FragmentPlacement fragPlace : fragPlacements)
			for (HostCandidate host : fragPlace.getHosts()) // 添加位于可用主机上的分配信息, 忽略不可用主机
			{
				host.addFragment(fragPlace);
				localHosts.add(host);
			}

		final double CE = getCostEpsilon(YITA.getInstance().getConfig());
		final AllocationState best = new AllocationState(), test = new AllocationState();
		int hostIdx = 0;
		int thisHostIdx, fragAlloc = 0, fragLocal = 0;

		for (FragmentPlacement fragPlace : fragPlacements)
		{
			best.reset();
			// The scan starts where the last placement left off and visits every host exactly
			// once, wrapping with the modulo. It needs hosts to be non-empty.
			thisHostIdx = hostIdx;

			logger.trace("allocating fragment: {}", fragPlace.getFragmentInfo());

			do // 循环遍历Partition位于的host
			{
				HostCandidate host = hosts.get(hostIdx);

				// The first host visited seeds best, so best is never empty after the loop.
				if (best.isEmpty())
				{
					best.assign(host, fragPlace, hostIdx);
					logger.trace("  ...  {}", best);
				}
				else
				{
					test.assign(host, fragPlace, hostIdx);

					if (test.isBetterThan(best, CE))
					{
						best.copyFrom(test);
						logger.trace(" <NEW> {}", best);
					}
					else
						logger.trace("       {} .. {}", best, test);
				}
				hostIdx = (hostIdx + 1) % hosts.size();
			}
			while (hostIdx != thisHostIdx); // 当遍历完所有的主机后结束

			if (logger.isTraceEnabled())
				logger.trace("  >>>  {}: {} {}", best, fragPlace.getHostIds(), fragPlace.getFragmentInfo());

			// Starting the next scan just after the winner rotates tie-breaking. If hosts 0 and 1
			// tie every time, the first fragment goes to 0, the next scan starts at 1 and keeps 1,
			// and so on.
			hostIdx = (best.index + 1) % hosts.size();

			assert !best.isEmpty();

			fragAlloc++;

			// Counted as local only when the winner holds a replica; this feeds the locality ratio
			// logged below.
			if (fragPlace.hasHost(best.host))
				fragLocal++;

			// Adds the fragment to the winner's next partition and raises that host's totalCost,
			// so later fragments see the host as more expensive.
			best.host.assignFragment(fragPlace);
			fragPlace.unlinkFromHosts(); // 从各候选主机中移除该分片
		}

		if (logger.isDebugEnabled())
		{
			int usedHosts = 0, totalHostsU = 0, totalHostsL = 0;

			for (HostCandidate host : hosts)
			{
				logger.debug("{} (id: {}) total fragments: {}", host.getHostName(), host.getHostId(),
						host.getAssignedCount());
				for (HostPartition part : host.getPartitions())
					for (FileFragmentInfo frag : part.getFragments())
						logger.debug(" - {} {} (id: {}) part: {}", frag, host.getHostName(), host.getHostId(),
								part.getPartitionId());
				totalHostsU++;
				if (host.getAssignedCount() > 0)
					usedHosts++;
				if (localHosts.contains(host))
					totalHostsL++;
			}

			logger.debug(
					"usable hosts: {} used hosts: {} local hosts: {} alloc: {} local alloc: {} usage: {} local usage: {} locality: {}",
					totalHostsU, usedHosts, localHosts.size(), fragAlloc, fragLocal, (double) usedHosts / totalHostsU,
					(double) totalHostsL / localHosts.size(), (double) fragLocal / fragAlloc);
		}

		return fragMap;
	}

	/**
	 * 返回配置中"hdfs.cost.epsilon"的配置值
	 */
	private static final double getCostEpsilon(Configuration config)
	{
		// The same default, numerically 1/4096, is used when no configuration is passed.
		return config != null ? config.getDouble("hdfs.cost.epsilon", 0.000244140625)
				: 0.000244140625;
	}

	/**
	 * 从主机集合中查找指定的主机(根据slave主机编号)
	 */
	private static final HostCandidate findHost(ArrayList<HostCandidate> hosts, Integer hostId)
	{
		for (HostCandidate chost : hosts)
			if (chost.getHostId().equals(hostId))
				return chost;
		return null;
	}
}
