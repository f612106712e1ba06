/*
 * Records, for one fragment, which host allocations hold its data locally and how many times each
 * was added. The allocator fills it through addHost and registers it with those hosts. After it
 * picks a host for the fragment, it calls detach so the fragment leaves every candidate host's
 * pending list.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * {@link FragmentAssignment} represents the assignments for
 * a fragment.
 */
@InterfaceAudience.Private
final class FragmentAssignment {
  // map from host context to data fragment reference count
  final HashMap<HostAllocation, Integer> hostCounts =              //
    new HashMap<HostAllocation, Integer>();
  // the fragment this FragmentAssignment represent
  final HBaseFragmentInfo fragment;

  FragmentAssignment(HBaseFragmentInfo fragment) {
    assert fragment != null;
    this.fragment = fragment;
  }

  boolean containsHost(HostAllocation host) {
    return hostCounts.containsKey(host);
  }

  /**
   * Returns zero rather than null for a host that was never added.
   */
  Integer countFor(HostAllocation host) {
    Integer retval = hostCounts.get(host);
    return retval != null ? retval : Integer.valueOf(0);
  }

  Collection<HostAllocation> getHosts() {
    return hostCounts.keySet();
  }

  Collection<Integer> getHostIds() {
    ArrayList<Integer> retval = new ArrayList<Integer>();
    for (HostAllocation host : hostCounts.keySet()) {
      retval.add(host.getId());
    }
    return retval;
  }

  /**
   * The first call for a host sets its count to 1, and each repeated call for the same host adds
   * one.
   */
  void addHost(HostAllocation host) {
    int count;
    Integer previous = hostCounts.get(host);
    if (previous != null) {
      count = previous.intValue() + 1;
    } else {
      count = 1;
    }
    hostCounts.put(host, count);
  }

  /**
   * Removes this assignment from every host it was added to; removeFragment lowers a host's
   * refCount only if the assignment was present there.
   */
  void detach() {
    for (HostAllocation host : hostCounts.keySet()) {
      host.removeFragment(this);
    }
  }

  long getSize() {
    return fragment.getSize();
  }

  HBaseFragmentInfo getFragment() {
    return fragment;
  }
}
