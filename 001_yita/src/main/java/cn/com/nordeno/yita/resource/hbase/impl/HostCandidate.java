package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.util.Maths;

/**
 * A data structure for maintaining the best candidate host for an assignment
 * that is still taking place.
 */
class HostCandidate {
  HostAllocation host = null;
  double cost = Double.MAX_VALUE;
  boolean local = false;
  int ref = -1;
  int pref = -1;
  int index = -1;

  boolean isEmpty() {
    return host == null;
  }

  /**
   * Primary assessment is whether a candidate has a better <strong>assigned
   * </strong> cost. If that is equal (or equivalent) then a local candidate
   * is better than a non-local {@code that} candidate; if both are local this
   * is a better candidate if it is less referenced than {@code that} or, if
   * equally referenced, has a higher preference count.
   */
  boolean isBetterThan(HostCandidate that, double accuracy) {
    // An empty candidate never wins, even against another empty one.
    if (this.isEmpty())
      return false;

    // **First**: We compare costs. This is the metric we are minimizing,
    // so it gets precedence.
    int rc = Maths.compare(this.cost, that.cost, accuracy);
    // Costs within accuracy of each other count as equal and go on to the tie-breaks. An empty
    // candidate has cost Double.MAX_VALUE, so any real cost beats it.
    if (rc < 0)
      return true;
    else if (rc > 0)
      return false;

    // **Second**: We need to break ties. For now this is to see whether both
    // are local and if so consider whether one is less "referenced" or, if
    // equally referenced, spread the load.
    if (!this.local)
      return false;
    else if (!that.local)
      return true;

    // Less referenced is more likely to have available bandwidth.
    if (this.ref < that.ref)
      return true;
    else if (this.ref > that.ref)
      return false;

    // Both are local and equally referenced. Spread the load.
    if (this.pref > that.pref)
      return true;

    // Equal pref also returns false, so on a full tie the current best stays.
    return false;
  }

  /**
   * Snapshots the allocation's projected cost, locality, reference count and preference count for
   * this assignment. Later changes to either object are not seen until assign is called again.
   */
  void assign(HostAllocation allocation, FragmentAssignment assigned, int idx) {
    host = allocation;
    cost = allocation.projectedCost(assigned);
    local = assigned.containsHost(allocation);
    ref = allocation.getRefCount();
    pref = assigned.countFor(allocation);
    index = idx;
  }

  /**
   * Copies the state of the given host candidate to this host candidate
   * object.
   * 
   * @param copyFrom
   *          The host candidate whose state will be copied to this one.
   */
  void copyFrom(HostCandidate copyFrom) {
    this.host = copyFrom.host;
    this.cost = copyFrom.cost;
    this.local = copyFrom.local;
    this.ref = copyFrom.ref;
    this.pref = copyFrom.pref;
    this.index = copyFrom.index;
  }

  /**
   * Restores the same values as the field initializers, so isEmpty is true again.
   */
  void reset() {
    host = null;
    cost = Double.MAX_VALUE;
    local = false;
    ref = -1;
    pref = -1;
    index = -1;
  }

  @Override
  public String toString() {
    StringBuilder bld = new StringBuilder();
    bld.append("[host: ");
    bld.append(host != null ? host.getId() : "(null)");
    bld.append(" local: ");
    bld.append(local);
    bld.append(" ref: ");
    bld.append(ref);
    bld.append(" pref: ");
    bld.append(pref);
    bld.append(" cost: ");
    bld.append(cost);
    bld.append(" idx: ");
    bld.append(index);
    bld.append(']');
    return bld.toString();
  }
}
