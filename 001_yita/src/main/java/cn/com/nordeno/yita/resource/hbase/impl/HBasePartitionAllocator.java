/*
 * Spreads a table's fragments over the partitions of a flowlet, balancing cost across slave hosts
 * while favouring hosts that hold a fragment's data. allocateFragments first builds, for each
 * slave with partitions, a HostAllocation holding one PartitionBucket per partition. It then wraps
 * each fragment in a FragmentAssignment that lists its local hosts and registers the assignment
 * with them. Finally it takes the fragments in input order, scans every host for the best
 * candidate, assigns the fragment to that host's next partition and detaches it from the other
 * hosts.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PartitionAllocation;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.hbase.HBaseReaderProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HBasePartitionAllocator} allocate fragments of a HBase table for
 * partition readers of a {@link HBaseReaderProvider}.
 */
@InterfaceAudience.Private
public class HBasePartitionAllocator {
  /**
   * The logger is named after HBaseReaderProvider, so these messages appear under that class's
   * category.
   */
  static final Logger log = LoggerFactory.getLogger(                          HBaseReaderProvider.class);

  /**
   * Allocate `fragments` to partitions of the given
   * {@link cn.com.nordeno.yita.Flowlet}.
   *
   * @param fragments The input fragment collection for partitioning.
   * @param flowlet   The flowlet that provides partition configurations.
   */
  public static final Map<Integer, List<? extends FragmentInfo>> allocateFragments( //
      Collection<? extends FragmentInfo> fragments, Flowlet flowlet) {
    if (fragments == null || flowlet == null) {
      throw new NullPointerException();
    }
    // the returned map
    Map<Integer, List<? extends FragmentInfo>> retval =                          //
        new HashMap<Integer, List<? extends FragmentInfo>>();
    // fetch partition configurations
    Workflow workflow = flowlet.getWorkflow();
    ArrayList<HostAllocation> hosts = new ArrayList<HostAllocation>();
    // detect whether there are remote data fragment coefficients provided
    // from the input configuration
    List<Value> coeffs = YITA.getInstance().getConfig()                    //
        .getValues("hbase.remote.coefficient");
    PartitionAllocation partAllocation = workflow.getPartitionAllocation();
    YITA yita = YITA.getInstance();
    int numSlaves = YITA.getInstance().getNumSlaves();
    // allocate partition buckets for slaves with assigned partitions
    for (int slaveId = 0; slaveId < numSlaves; slaveId++) {
      List<Integer> partIds = partAllocation.getPartitionIDs(slaveId,
          flowlet.getId());
      // Slaves with no partitions of this flowlet get no HostAllocation, so they never receive
      // fragments and are never counted as local.
      if (!partIds.isEmpty()) {
        // The remote coefficient f is chosen per slave: 0.2 when nothing is configured, the
        // slave's own entry when the list is long enough, otherwise the first entry. Example:
        // values [0.5, 0.3] give slave 1 a factor of 1.3 and slave 2 a factor of 1.5.
        double f = 0.2; // the default value
        if (coeffs.isEmpty()) {
          // no remote data fragment coefficients provided
          f = 0.2; // using the default value
        } else if (coeffs.size() > slaveId) {
          // the coefficient vector is specific to a slave, use that one
          f = coeffs.get(slaveId).get(0.2);
        } else {
          // the coefficient vector is global, use that one
          f = coeffs.get(0).get(0.2);
        }
        HostAllocation hostAllocation //
          = new HostAllocation(slaveId, yita.getSlaveHost(slaveId)         //
                                                      .getCanonicalHostName(),   //
                               1.0 + f);
        for (int partId : partIds) {
          PartitionBucket partBucket = new PartitionBucket(partId,           //
                                                           hostAllocation    //
                                                          );
          // The map receives the bucket's own list, so fragments assigned below show up in the
          // returned map.
          retval.put(partId, partBucket.getFragments());
          hostAllocation.addPartition(partBucket);
        }
        if (hostAllocation.hasPartitions()) {
          hosts.add(hostAllocation);
        }
      }
    }
    if (log.isDebugEnabled()) {
      for (HostAllocation hostAllocation : hosts) {
        log.debug("{} (id: {}) parts: {} {}",
            hostAllocation.getHostName(), hostAllocation.getId(),
            hostAllocation.getPartitionCount(),
            hostAllocation.getPartitionIds());
      }
    }
    ArrayList<FragmentAssignment> allocationList                         //
      = new ArrayList<FragmentAssignment>();
    for (FragmentInfo frag : fragments) {
      HBaseFragmentInfo fragment = (HBaseFragmentInfo) frag;
      FragmentAssignment assignment = new FragmentAssignment(fragment);
      // One host name can map to several slave ids, and each id that matches a host with
      // partitions adds that host as local.
      for (Integer slaveId : YITA.getInstance().getSlaveIDs(fragment.getHostName())) {
        // hosts holds only the slaves with partitions, so it is searched by slave id.
        for (HostAllocation host : hosts) {
          if (host.getId().equals(slaveId)) {
            assignment.addHost(host);
          }
        }
      }
      allocationList.add(assignment);
    }
    // usedHosts collects the hosts that hold at least one fragment locally; only the debug
    // statistics read it.
    HashSet<HostAllocation> usedHosts = new HashSet<HostAllocation>();
    for (FragmentAssignment assignment : allocationList) {
      for (HostAllocation host : assignment.getHosts()) {
        // Registering raises the host's refCount, and detach lowers it again once the fragment is
        // placed.
        host.addFragment(assignment);
        // record used hosts
        usedHosts.add(host);
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("total available hosts: {}", hosts.size());
      for (HostAllocation host : hosts) {
        int slaveId = host.getId();
        String hostName = yita.getSlaveHost(slaveId).getCanonicalHostName();
        log.debug(" (host) {} (id: {}): ref: {} parts: {}", hostName, //
            host.getId(), host.getRefCount(), host.getPartitionCount());
      }
    }
    double epsilon = getCostEpsilon(YITA.getInstance().getConfig());
    HostCandidate bestCand = new HostCandidate();
    HostCandidate currCand = new HostCandidate();
    int hostIndex = 0;
    int allocFrags = 0, localAllocFrags = 0;
    // Greedy placement: each fragment goes to the best host found in one full pass, and the load
    // each placement adds to its host affects the fragments placed after it.
    for (FragmentAssignment fragAllocation : allocationList) {
      bestCand.reset();
      int startIdx = hostIndex;
      log.trace("allocating fragment: {}", fragAllocation.getFragment());
      // The do-while visits each host exactly once, wrapping around from startIdx. The first host
      // visited seeds bestCand, and each later host replaces it only when isBetterThan says so
      // under epsilon.
      do {
        HostAllocation host = hosts.get(hostIndex);
        if (bestCand.isEmpty()) {
          bestCand.assign(host, fragAllocation, hostIndex);
          log.trace("  ...  {}", bestCand);
        } else {
          currCand.assign(host, fragAllocation, hostIndex);
          if (currCand.isBetterThan(bestCand, epsilon)) {
            bestCand.copyFrom(currCand);
            log.trace(" <NEW> {}", bestCand);
          } else {
            log.trace("       {} .. {}", bestCand, currCand);
          }
        }
        hostIndex = (hostIndex + 1) % hosts.size();
      } while (hostIndex != startIdx);
      if (log.isTraceEnabled()) {
        log.trace("  >>>  {}: {} {}",
                  bestCand, fragAllocation.getHostIds(),
                  fragAllocation.getFragment());
      }
      // The next fragment's scan starts just after the winner, so hosts that compare equal take
      // turns. Example: with 3 hosts and a winner at index 2, the next scan starts at index 0.
      hostIndex = bestCand.index + 1;
      hostIndex %= hosts.size();
      assert !bestCand.isEmpty();
      allocFrags += 1;
      // A placement counts as local when the chosen host is one of the fragment's data holders.
      if (fragAllocation.containsHost(bestCand.host)) {
        localAllocFrags += 1;
      }
      // assign adds the fragment to the host's next partition in round-robin order. It also adds
      // the fragment's cost to the host's load: the size, multiplied by the host's remote factor
      // when the host does not hold the data.
      bestCand.host.assign(fragAllocation);
      // Detaching drops the fragment from every host it was registered with, so each host's
      // refCount then counts only fragments that are still waiting.
      fragAllocation.detach();
    }
    if (log.isDebugEnabled()) {
      int usedHostCount = 0, usableHostCount = 0, usedLocalHostCount = 0;
      for (HostAllocation host : hosts) {
        log.debug("{} (id: {}) total fragments: {}",
                  host.getHostName(), host.getId(), host.getAssignedCount());
        for (PartitionBucket partBucket : host.getPartitions()) {
          for (HBaseFragmentInfo fragmentInfo : partBucket.getFragments()) {
            log.debug(" - {} {} (id: {}) part: {}",
                fragmentInfo, host.getHostName(), host.getId(), partBucket.getId());
          }
        }
        usableHostCount += 1;
        if (host.getAssignedCount() > 0) {
          usedHostCount += 1;
        }
        if (usedHosts.contains(host)) {
          usedLocalHostCount += 1;
        }
      }
      // Usage is the share of hosts that received any fragment, and locality is the share of
      // fragments placed on a local host; for example, 8 local placements out of 10 give a
      // locality of 0.8.
      log.debug("usable hosts: {} used hosts: {} local hosts: {} alloc: {} " +
                    "local alloc: {} usage: {} local usage: {} locality: {}",
                usableHostCount, usedHostCount,
                usedHosts.size(), allocFrags, localAllocFrags,
                (double)usedHostCount / usableHostCount,
                (double)usedLocalHostCount / usedHosts.size(),
                (double)localAllocFrags / allocFrags);
    }
    return retval;
  }

  /**
   * Passes 0.2 to getDouble as the default for hbase.cost.epsilon, and returns 0.2 directly when
   * conf is null.
   */
  private static final double getCostEpsilon(Configuration conf) {
    return conf != null ?
        conf.getDouble("hbase.cost.epsilon", 0.2) : 0.2;
  }
}
