package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;

/**
 * {@link PartitionBucket} is internal to the partition fragment assignment logic.
 *
 */
@InterfaceAudience.Private
final class PartitionBucket {
  /// the set of fragments assigned to this partition bucket
  private final ArrayList<HBaseFragmentInfo> fragments =         //
    new ArrayList<HBaseFragmentInfo>();
  // the HostAllocation this partition belongs to
  private final HostAllocation host;
  // the partition ID of this bucket
  private final int id;

  /**
   * One partition on one host. Its fragment list is the same object placed in the allocator's
   * result map, so additions here show up there.
   */
  PartitionBucket(int id, HostAllocation host) {
    this.id = id;
    this.host = host;
  }

  int getId() {
    return id;
  }

  ArrayList<HBaseFragmentInfo> getFragments() {
    return fragments;
  }

  /**
   * Stores only the fragment info, not the assignment wrapper.
   */
  void addFragment(FragmentAssignment fragmentAssignment) {
    fragments.add(fragmentAssignment.getFragment());
  }
}
