package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * {@link HostAllocation} is internal to the partition fragment assignment logic.
 *
 */
@InterfaceAudience.Private
final class HostAllocation {
  // buckets of partitions that are hosted by this host,
  // we want to use all partitions hosted by this host in round robin
  private final ArrayList<PartitionBucket> partitions =          //
    new ArrayList<PartitionBucket>();
  // the set of fragments assigned to this host
  private final LinkedList<FragmentAssignment> fragments =       //
    new LinkedList<FragmentAssignment>();
  // the factor multiplied to the data size to represent the penalty
  // for remote data fragment fetch operation
  private final double remoteFactor;
  // the host ID of this allocation context
  private final Integer id;
  // the host name of this allocation context
  private final String hostName;
  // the reference count of this host as a data provider
  private int refCount = 0;
  // the number fragments assigned to this host
  private int assignedCount = 0;
  // partition index, for selecting the next partition to get
  // fragment assigned in round robin way
  private int lastIndex = -1;
  // the load of this host (we use this metrics instead of fragment count,
  // because the resource consumption for a remotely retrieved fragment is
  // higher than local fragments)
  private double load = 0.0;

  /**
   * remoteFactor multiplies the size of non-local fragments; the allocator passes 1 + f, for
   * example 1.2.
   */
  HostAllocation(int id, String hostName, double remoteFactor) {
    this.id = id;
    this.hostName = hostName;
    this.remoteFactor = remoteFactor;
  }

  Integer getId() {
    return id;
  }

  String getHostName() {
    return hostName;
  }

  boolean hasPartitions() {
    return partitions.size() > 0;
  }

  void addPartition(PartitionBucket bucket) {
    partitions.add(bucket);
  }

  Collection<Integer> getPartitionIds() {
    ArrayList<Integer> retval = new ArrayList<Integer>();
    for (PartitionBucket bucket : partitions) {
      retval.add(bucket.getId());
    }
    return retval;
  }

  ArrayList<PartitionBucket> getPartitions() {
    return partitions;
  }

  int getPartitionCount() {
    return partitions.size();
  }

  void addFragment(FragmentAssignment fragment) {
    fragments.add(fragment);
    refCount += 1;
  }

  /**
   * Decrements only when the fragment was present, so a repeated removal cannot drive refCount
   * below the real count.
   */
  void removeFragment(FragmentAssignment fragment) {
    if (fragments.remove(fragment)) {
      refCount -= 1;
    }
  }

  int getRefCount() {
    return refCount;
  }

  /**
   * The load this host would reach by taking the fragment, computed without changing any state.
   */
  double projectedCost(FragmentAssignment fragmentAssignment) {
    return load + fragmentCost(fragmentAssignment);
  }

  int getAssignedCount() {
    return assignedCount;
  }

  /**
   * Needs at least one partition, or nextPartition divides by zero. The allocator keeps only hosts
   * that have partitions.
   */
  void assign(FragmentAssignment fragmentAssignment) {
    PartitionBucket nextPart = nextPartition();
    nextPart.addFragment(fragmentAssignment);
    load += fragmentCost(fragmentAssignment);
    assignedCount += 1;
  }

  private final PartitionBucket nextPartition() {
    // lastIndex starts at -1, so the first pick is partition 0. With 3 partitions, picks run 0, 1,
    // 2, 0.
    lastIndex = (lastIndex + 1) % partitions.size();
    PartitionBucket nextPart = partitions.get(lastIndex);
    return nextPart;
  }

  /**
   * A fragment of size 100 costs 100 here if local, and 120 remote with factor 1.2.
   */
  private final double fragmentCost(FragmentAssignment fragment) {
    double cost = fragment.getSize() * 1.0;
    if (!fragment.containsHost(this)) {
      cost *= remoteFactor;
    }
    return cost;
  }
}
