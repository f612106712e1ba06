/*
 * Hands HDFS fragments to slaves from the master, favouring locality. The constructor groups
 * slaves by rack, and initialize files each fragment under every slave that hosts it, or in a
 * remote list when it has no hosts. getAllocateFragment then serves a requesting slave in four
 * tiers: its own fragments, remote ones, a rack neighbour's, then any slave's, with the last two
 * held back by wait times. A partition of this flowlet finishes once updateCompletionNum has
 * brought completionCount down to zero.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.AllocationType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.PartitionState;
import cn.com.nordeno.yita.UpstreamProcessing;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.hdfs.HdfsFragmentInfo;
import cn.com.nordeno.yita.resource.hdfs.HdfsResourceReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@InterfaceAudience.Private
public class HdfsBlockAllocator extends Flowlet {
	
	/**
	 * Read once at construction; every per-slave array below is sized by it and indexed by slave
	 * id.
	 */
	private final int numSlaves = YITA.getInstance().getNumSlaves();
	private ArrayList<HdfsFragmentInfo> fragments = new ArrayList<HdfsFragmentInfo>();
	private HashSet<Integer>[] localFragments = new HashSet[numSlaves];
	/**
	 * Rack name to the ids of the slaves in it; findRackLocalSlave shuffles these lists in place.
	 */
	private HashMap<String, List<Integer>> slaveRackMap = new HashMap<String, List<Integer>>();
	/**
	 * Kept equal to the sizes of the localFragments sets, since removeLocalFragment decrements
	 * both together.
	 */
	private int[] localFragmentCounts;
	private LinkedList<Integer> remoteFragments = new LinkedList<Integer>();
	private AtomicInteger fragmentRemaining = new AtomicInteger(0);
	/**
	 * Time of the most recent successful allocation to any slave, which the rack-local and
	 * rack-remote delays are measured against.
	 */
	private AtomicLong lastAllocationTime = new AtomicLong(0);
	private long delayWaitTime;
	private long rackDelayWaitTime;
	private AtomicInteger completionCount = new AtomicInteger(0);
	
	/**
	 * Counts per tier, in the order local, remote, rack local, rack remote, as logged when a
	 * partition completes.
	 */
	private int[] allocationCounts = new int[4];
	
	public HdfsBlockAllocator(HdfsResourceReader hdfsReader) {
		super(AllocationType.MASTER, HdfsBlockAllocator.class.getSimpleName());
		this.fragments.addAll(hdfsReader.getFragments());
		completionCount.set(hdfsReader.getPartitionCount());
		delayWaitTime = hdfsReader.getHdfsDelayWaitTime();
		rackDelayWaitTime = hdfsReader.getHdfsRackDelayWaitTime();
		fragmentRemaining.set(fragments.size());
		for (int i = 0; i < numSlaves; i++) {
			localFragments[i] = new HashSet<Integer>();
			String rack = YITA.getInstance().getSlaveRack(i);
			if (slaveRackMap.containsKey(rack)) {
				slaveRackMap.get(rack).add(i);
			} else {
				List<Integer> slaves = new ArrayList<Integer>();
				slaves.add(i);
				slaveRackMap.put(rack, slaves);
			}
		}
		
		localFragmentCounts = new int[numSlaves];
		
		for (int i = 0; i < 4; i++) {
			allocationCounts[i] = 0;
		}
	}
	
	/**
	 * Leaves completionCount at zero, so isComplete is true from the start, and both delay times
	 * at zero until setDelayWaitTime is called.
	 */
	public HdfsBlockAllocator(Collection<HdfsFragmentInfo> fragments) {
		super(AllocationType.MASTER, HdfsBlockAllocator.class.getSimpleName());
		this.fragments.addAll(fragments);
		fragmentRemaining.set(fragments.size());
		for (int i = 0; i < numSlaves; i++) {
			localFragments[i] = new HashSet<Integer>();
			String rack = YITA.getInstance().getSlaveRack(i);
			if (slaveRackMap.containsKey(rack)) {
				slaveRackMap.get(rack).add(i);
			} else {
				List<Integer> slaves = new ArrayList<Integer>();
				slaves.add(i);
				slaveRackMap.put(rack, slaves);
			}
		}
		
		localFragmentCounts = new int[numSlaves];
		
		for (int i = 0; i < 4; i++) {
			allocationCounts[i] = 0;
		}
	}

	@Override
	public HdfsBlockAllocatorPartition newPartition(int partitionId) {
		return new HdfsBlockAllocatorPartition(partitionId);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// Must run before any allocation: the loop bound is fragmentRemaining, which equals
		// fragments.size() only until the first fragment is handed out. Host ids must lie in
		// 0..numSlaves-1.
		for (int fragId = 0; fragId < fragmentRemaining.get(); fragId++) {
			HashSet<Integer> hostIds = fragments.get(fragId).getHostIds();
			if (hostIds.size() == 0) {
				remoteFragments.add(fragId);
			} else {
				for (int hostId : hostIds) {
					localFragments[hostId].add(fragId);
				}
			}
		}
		
		/** Calculate the number of local fragments on each machine */
		for (int i = 0; i < numSlaves; i++) {
			localFragmentCounts[i] = localFragments[i].size();
			if (YITA.getInstance().getSlaveHost(i) != null)
				LOG.debug("slave {} has {} local fragments", YITA.getInstance().getSlaveHost(i).getCanonicalHostName(), localFragmentCounts[i]);
		}
	
		// Starts the delay clock, so rack tiers wait at least delayWaitTime from initialization.
		lastAllocationTime.set(System.currentTimeMillis());
	}
	
	/** 
	 * Get fragments with priority lists
	 */	
	public HdfsFragmentInfo getAllocateFragment(int slaveId) {
		int fragId = 0;
		HashSet<Integer> fragList = localFragments[slaveId];
		if (!fragList.isEmpty()) {
			// get local fragments first
			fragId = fragList.iterator().next();
			LOG.trace("slave {} get local fragment {}", slaveId, fragId);
			this.allocationCounts[0]++;
			// A replicated fragment sits in several slaves' sets, so it is removed from all of
			// them to keep it from being handed out twice.
			removeLocalFragment(fragId);
		} else if (!remoteFragments.isEmpty()) {
			// get remote fragments second
			fragId = remoteFragments.removeFirst();
			LOG.trace("slave {} get remote fragment {}", slaveId, fragId);
			this.allocationCounts[1]++;
		} else {
			// get rack local fragments third
			long timeWaited = System.currentTimeMillis() - getLastAllocationTime();
			// Example: with delayWaitTime 3000 and the last allocation 2000 ms ago, null is
			// returned and the slave must ask again later.
			if (timeWaited > delayWaitTime) {
				int rackLocalSlaveId = findRackLocalSlave(slaveId);
				if (rackLocalSlaveId >= 0) {
					fragId = selectFragmentOnSlave(rackLocalSlaveId);
					LOG.trace("slave {} get rack local fragment {}", slaveId, fragId);
					this.allocationCounts[2]++;
					removeLocalFragment(fragId);
				} else {
					// get rack remote fragments last
					long timeWaitedAgain = System.currentTimeMillis() - getLastAllocationTime();
					if (timeWaitedAgain > rackDelayWaitTime) {
						int first = findSlaveWithFragments();
						// When no slave has fragments left, findSlaveWithFragments returns 0 with
						// a zero count, so this path logs and returns null.
						if (localFragmentCounts[first] > 0) {
							fragId = selectFragmentOnSlave(first);
							LOG.trace("slave {} get rack remote fragment {}", slaveId, fragId);
							this.allocationCounts[3]++;
							removeLocalFragment(fragId);
						} else {
							LOG.error("invalid slave id {}", first);
							return null;
						}
					} else {
						return null;
					}
				}
			} else {
				return null;
			}
		}
		
		// Reached only after a fragment was chosen; a null return leaves the clock alone, so the
		// wait keeps growing across retries.
		onFragmentAllocated();

		resetLastAllocationTime();
		return fragments.get(fragId);
	}
	
	private int findRackLocalSlave(int slaveId) {
		int rackLocalSlaveId = -1;
		String rack = YITA.getInstance().getSlaveRack(slaveId);
		// The shuffle spreads picks across the rack's slaves instead of always taking the first
		// listed. The requester itself is in the list, but its count is zero here because the
		// local tier found nothing.
		Collections.shuffle(slaveRackMap.get(rack));
		for (int i : slaveRackMap.get(rack)) {
			if (localFragmentCounts[i] > 0) {
				rackLocalSlaveId = i;
				break;
			}
		}
		// rackLocalSlaveId stays -1 when no slave in the rack has fragments.
		if (rackLocalSlaveId >= 0) {
			return rackLocalSlaveId;
		}
		return -1;
	}
	
	private int findSlaveWithFragments() {
		int slaveId = 0;
		for (int i = 0; i < numSlaves; i++) {
			if (localFragmentCounts[i] > 0) {
				return i;
			}
		}
		return slaveId;
	}
	
	private void removeLocalFragment(int fragmentId) {
		for (int i = 0; i < numSlaves; i++) {
			if (localFragments[i].contains(fragmentId)) {
				localFragments[i].remove(fragmentId);
				localFragmentCounts[i]--;
			}
		}
	}
		
	/**
	 * Picks the fragment whose least-loaded host still has the most fragments left, taking work
	 * from busy hosts first. Example: fragment 7 on hosts with counts 5 and 2 scores 2, fragment 9
	 * on hosts with counts 5 and 4 scores 4, so 9 wins. Every host of a listed fragment still
	 * counts it, so each score is at least 1 and a non-empty set never yields the default 0.
	 */
	private int selectFragmentOnSlave(int slaveId) {
		HashSet<Integer> fragList = localFragments[slaveId];
		int maxFragmentId = 0;
		int maxSpare = 0;
		for (int fragId : fragList) {
			int minSpare = Integer.MAX_VALUE;
			HashSet<Integer> hostIds = fragments.get(fragId).getHostIds();
			for (int hostId : hostIds) {
				minSpare = localFragmentCounts[hostId] < minSpare ? localFragmentCounts[hostId] : minSpare;
			}
			if (minSpare > maxSpare) {
				maxSpare = minSpare;
				maxFragmentId = fragId;
			}
		}
		return maxFragmentId;
	}
	
	public int getFragmentRemaining() {
		return fragmentRemaining.get();
	}
		
	private void onFragmentAllocated() {
		fragmentRemaining.decrementAndGet();
	}
	
	private long getLastAllocationTime() {
		return lastAllocationTime.get();
	}
	
	private void resetLastAllocationTime() {
		lastAllocationTime.set(System.currentTimeMillis());
	}
	
	public void setDelayWaitTime(long waitTime, long rackWaitTime) {
		this.delayWaitTime = waitTime;
		this.rackDelayWaitTime = rackWaitTime;
	}
	
	/**
	 * Called once per finished unit of work; with the first constructor, completionCount starts at
	 * the reader's partition count.
	 */
	public void updateCompletionNum() {
		completionCount.decrementAndGet();
	}
	
	public boolean isComplete() {
		return completionCount.get() == 0;
	}
	
	@InterfaceAudience.Private
	public class HdfsBlockAllocatorPartition extends Partition {
		
		protected HdfsBlockAllocatorPartition(int partitionId) {
			super(HdfsBlockAllocator.this, partitionId);
			// Upstream processing must finish before CompletionState runs.
			this.getState().nextState(new UpstreamProcessing(new CompletionState(this)));
		}
		
		@InterfaceAudience.Private
		private final class CompletionState extends PartitionState {
			private final HdfsBlockAllocatorPartition partition;
			private CompletionState(HdfsBlockAllocatorPartition partition) {
				super(null);
				assert partition != null;
				this.partition = partition;
			}

			@Override
			public PartitionState.Transition execute(PartitionState.Context context) {
				assert context.getFlowlet() instanceof HdfsBlockAllocator;
				if (HdfsBlockAllocator.this.isComplete())
					return PartitionState.Transition.NEXT;
				return PartitionState.Transition.NONE;
			}

			@Override
			public PartitionState.Transition taskComplete(PartitionState.Context context, ITask task) {
				LOG.trace("{}: task completed: {}", partition, task);
				if (HdfsBlockAllocator.this.isComplete()) {
					LOG.debug("local: {} remote: {} rack local: {} rack remote: {}", allocationCounts[0], allocationCounts[1], allocationCounts[2], allocationCounts[3]);
					return PartitionState.Transition.NEXT;
				}
				return PartitionState.Transition.NONE;
			}
		}
	}
}
