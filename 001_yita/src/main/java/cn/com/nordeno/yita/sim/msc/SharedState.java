package cn.com.nordeno.yita.sim.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.Configuration;
import cn.com.nordeno.yita.msc.PollingListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is shared by the {@link SimulationMasterConnector
 * master} and {@link SimulationSlaveConnector slave} connectors during
 * simulation.
 */
@InterfaceAudience.Private
public final class SharedState {

  /** The shared logger, initialized privately. */
  static final Logger logger = LoggerFactory.getLogger(SharedState.class);

  /** The master configuration. */
  private final Configuration configuration;

  /** The lock used when signaling. */
  private final Lock lock = new ReentrantLock();

  /**
   * Signaled when the slave count has been set using
   * {@link #setSlaveCount(int) setSlaveCount}.
   */
  private final Condition slaveCountCondition = this.lock.newCondition();

  /** The global job identifier, to be incremented atomically. */
  private final AtomicInteger nextJobID = new AtomicInteger(0);

  /**
   * The host of each slave, keyed by slave ID.
   */
  private final ConcurrentHashMap<Integer, String> slaveHosts = new ConcurrentHashMap<>();

  /**
   * The table of {@link SharedJobState job states}.
   */
  private final JobStateTable jobStates;

  /**
   * The hostname of the master.
   */
  private volatile String masterHost;

  /** The slave count, set <code>&gt; 0</code> to signal. */
  private volatile int slaveCount = -1;

  /**
   * Lazily initialized and waited on by both master and slave connectors
   * until all slaves are ready; reset by
   * {@link #awaitSlavesAndReset(int, PollingListener)}.
   */
  private volatile CountDownLatch readyLatch = null;

  public SharedState(final Configuration config) {
    if (config == null) throw new NullPointerException();
    this.configuration = config;
    // The job table uses the same configuration, which every job state uses to size its barriers
    // and polling timeouts.
    this.jobStates = new JobStateTable(this.configuration);
  }

  /**
   * Returns the {@link JobStateTable#getOrCreateJobState(int) existing}
   * or <i>creates and returns a new</i> {@link SharedJobState job state}
   * with the given ID.
   */
  public final SharedJobState getJobState(final int jobID) {
    return this.jobStates.getOrCreateJobState(jobID);
  }

  /**
   * Instructs the {@link #jobStates job state table} to release its
   * reference to the {@link SharedJobState job state} with the given
   * <code>jobID</code>.
   *
   * <p>This method has no effect if no such mapping exists.</p>
   */
  public final void releaseJobState(final int jobID) {
    this.jobStates.releaseJobState(jobID);
  }

  /**
   * Returns the master host.
   */
  public String getMasterHost() {
    return masterHost;
  }

  /**
   * Sets the master host.
   */
  public void setMasterHost(final String masterHost) {
    this.masterHost = masterHost;
  }

  /**
   * Sets the slave count and wakes all threads waiting in
   * {@link #awaitSlaveCount(PollingListener)}.
   *
   * @throws IllegalArgumentException if the slave count is not positive
   */
  final void setSlaveCount(final int slaveCount) {

    if (slaveCount <= 0)
      throw new IllegalArgumentException("illegal slave count: " + slaveCount);

    this.lock.lock();
    try {

      this.slaveCount = slaveCount;

      // Signaled while holding the lock that awaitSlaveCount re-checks under, so a waiter cannot
      // miss the new value.
      this.slaveCountCondition.signalAll();

    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Stores the host of the slave with the given ID.
   *
   * @throws IllegalArgumentException if the host is <code>null</code> or empty
   */
  final void setSlaveHost(final int slaveID, final String hostname) {

    if (hostname == null || hostname.isEmpty())
      throw new IllegalArgumentException("slave ID: " + slaveID + " illegal host: " + hostname);

    // A second call with the same ID replaces the earlier host.
    this.slaveHosts.put(slaveID, hostname);
  }

  /**
   * Returns an array of the slave host names, indexed by slave ID.
   */
  final String[] getSlaveHosts() {

    // Slave IDs must run contiguously from 0. For example, IDs 0, 1 and 3 give an array of length
    // 3, and ID 3 throws ArrayIndexOutOfBoundsException.
    final String[] ret = new String[this.slaveHosts.size()];

    for (Map.Entry<Integer, String> entry : this.slaveHosts.entrySet()) {
      ret[entry.getKey()] = entry.getValue();
    }

    return ret;
  }

  /**
   * Returns the next job ID.
   */
  final int getNextJobID() {
    // Reads without incrementing, so repeated calls return the same value until
    // getAndIncrementNextJobID runs.
    return this.nextJobID.get();
  }

  /**
   * Returns the next job ID and atomically increments it, so that no two
   * callers acquire the same value.
   */
  final int getAndIncrementNextJobID() {
    return this.nextJobID.getAndIncrement();
  }

  /**
   * Invoked by the slave connector, this method counts down
   * {@link #readyLatch} and waits on it while polling until all slaves and
   * the master have arrived.
   *
   * @see #awaitSlavesAndReset(int, PollingListener)
   */
  final void signalAndAwaitSlaves(
    final int slaveCount, final PollingListener pollingListener)
    throws Exception {

    CountDownLatch lt;

    if ((lt = this.readyLatch) == null) {

      synchronized (this) {

        // Check *again* under lock:
        if ((lt = this.readyLatch) == null)
          lt = this.readyLatch = new CountDownLatch(slaveCount + 1);
      }
    }

    // Let 'er rip...
    lt.countDown();
    while (!lt.await(this.configuration.getPollingTimeout(),
                     this.configuration.getPollingTimeUnit())) {
      pollingListener.onPoll();
    }
  }

  /**
   * Invoked by the master connector, this method counts down
   * {@link #readyLatch}, waits on it while polling until all slaves are
   * ready, and then resets the latch.
   *
   * @see #signalAndAwaitSlaves(int, PollingListener)
   */
  final void awaitSlavesAndReset(
    final int slaveCount, final PollingListener pollingListener)
    throws Exception {

    CountDownLatch lt;

    if ((lt = this.readyLatch) == null) {

      synchronized (this) {

        // Check *again* under lock:
        if ((lt = this.readyLatch) == null)
          lt = this.readyLatch = new CountDownLatch(slaveCount + 1);
      }
    }

    // The latch is cleared in the finally block even if polling throws, so the next round always
    // creates a fresh latch. Slaves already holding the old latch are unaffected.
    try {

      // Alright, let's wait for the slaves to be ready:
      lt.countDown();
      while (!lt.await(this.configuration.getPollingTimeout(),
                       this.configuration.getPollingTimeUnit())) {
        pollingListener.onPoll();
      }

      logger.debug(" *** All slaves reported ready. ***");

    } finally {

      // Important!
      this.readyLatch = null;
    }
  }

  /**
   * Waits for the slave count to be set, polling the given listener
   * meanwhile, and returns it.
   *
   * @param pollingListener
   */
  final int awaitSlaveCount(final PollingListener pollingListener)
    throws Exception {
    int ret;

    this.lock.lock();

    try {

      // The loop re-checks after every timeout or spurious wakeup. The await releases the lock
      // while waiting, and an exception from onPoll leaves through the finally block below.
      while ((ret = this.slaveCount) <= 0) {
        pollingListener.onPoll(); // might throw
        this.slaveCountCondition.await(this.configuration.getPollingTimeout(),
                                       this.configuration.getPollingTimeUnit());
      }

    } finally {
      this.lock.unlock();
    }

    return ret;
  }
}
