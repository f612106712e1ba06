package cn.com.nordeno.yita.sim.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.Configuration;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;

import java.nio.ByteBuffer;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state of a single job shared between master and slave connectors.
 *
 * Note that the backing datastore is by no means cross-process compatible
 */
@InterfaceAudience.Private
public class SharedJobState {

  /** The shared logger, initialized privately. */
  static final Logger logger = LoggerFactory.getLogger(SharedJobState.class);

  /** The master configuration. */
  private final Configuration configuration;

  /** The lock used when creating the instruction latch. */
  private final Lock lock = new ReentrantLock();

  /**
   * The binary partition allocation information, initialized
   * to <code>null</code> and set upon invoking {@link #setAllocationData(ByteBuffer)}.
   * Because this operation updates the backing reference exactly once, if
   * invoked more than once it throws an {@link IllegalStateException} and
   * never overwrites the original allocations.
   *
   * @see SimulationCommonConnector#setAllocationData(int, ByteBuffer)
   */
  private final AtomicReference<ByteBuffer> allocationData
    = new AtomicReference<ByteBuffer>(null);

  /**
   * Indicates whether or not at least one slave has thrown an exception
   * during the job.
   */
  private final AtomicBoolean exceptionThrown = new AtomicBoolean(false);

  /**
   * Indicates whether a graceful shutdown of the job has been requested.
   */
  private final AtomicBoolean gracefulShutdown = new AtomicBoolean(false);

  /**
   * Barriers indexed by the position of their identifier in the
   * configuration's required synchronizations, created lazily.
   *
   * <p><em><b>Note:</b> All participants must invoke
   * {@link #synchronize(String, int) synchronize} for the same barrier
   * identifier with the same <code>participantCount</code>; otherwise
   * an {@link IllegalStateException} is thrown.</em></p>
   */
  private final CyclicBarrier[] barriers;

  /** This key is set upon being created and is immutable thereafter. */
  private final int jobID;

  /** The latch on which slaves wait for the published instruction. */
  private volatile CountDownLatch instructionLatch;

  /** The published <code>SlaveInstruction</code> instance. */
  private SlaveInstruction instruction;

  /**
   * Lazily initialized under lock with the slave count and subsequently
   * waited on by threads executing
   * {@link #awaitCompletion(int, PollingListener) awaitCompletion}.
   */
  private volatile CountDownLatch completionLatch;

  /**
   * Constructor only invoked under lock in {@link JobStateTable
   * JobStateTable}.
   */
  SharedJobState(final Configuration configuration, final int jobID) {

    // The barrier array is sized once from the required synchronizations and never grows, so only
    // those identifiers can be synchronized for this job.
    if (configuration == null) throw new NullPointerException();

    int barrierCount = configuration.getRequiredSynchronizations().size();
    this.barriers = new CyclicBarrier[barrierCount];

    this.configuration = configuration;
    this.jobID = jobID;
  }

  /**
   * Returns the {@link #jobID}.
   */
  public final int getJobID() {
    return this.jobID;
  }

  /**
   * Invoked by the master connector to publish the
   * {@link SlaveInstruction} to all slaves.
   *
   * @param instruction
   *          the slave instruction to publish
   *
   * @param slaveCount
   *          the total number of available slaves
   *
   * @param pollingListener
   *          the polling listener (unused)
   */
  final void publishInstruction(
    final SlaveInstruction instruction, final int slaveCount,
    final PollingListener pollingListener) throws Exception {

    CountDownLatch latch;

    if ((latch = this.instructionLatch) == null) {
      this.lock.lock();
      try {

        // Recheck, under lock this time
        if ((latch = this.instructionLatch) == null) {
          // One count per slave plus one for the master. For example, 3 slaves gives a latch of 4,
          // released only after the master and all three slaves count down. Whichever caller
          // arrives first fixes the size; later slaveCount values are ignored.
          latch = this.instructionLatch = new CountDownLatch(slaveCount + 1);
        }

      } finally {
        this.lock.unlock();
      }
    }

    // Stored before countDown, so the happens-before edge of the latch makes this instruction
    // visible to every slave whose await returns.
    this.instruction = instruction;

    // Let 'er rip...
    latch.countDown();
  }

  /**
   * Invoked by the slave connector, this creates or simply
   * attaches the latch and then waits for the master connector to publish
   * the {@link SlaveInstruction} in
   * {@link #publishInstruction(SlaveInstruction, int, PollingListener) publishInstruction}.
   *
   * <p><em><b>Note:</b> This method will poll its latch indefinitely until the
   * signal is received or an exception is thrown by either
   * {@link PollingListener#onPoll() onPoll} or
   * {@link CountDownLatch#await(long, java.util.concurrent.TimeUnit) CountDownLatch.await}.
   * </em></p>
   *
   * @param slaveCount
   *          the total number of available slaves
   *
   * @param pollingListener
   *          the listener that gets periodically invoked while polling
   */
  final SlaveInstruction awaitInstruction(
    final int slaveCount, final PollingListener pollingListener) throws Exception {

    CountDownLatch lt;

    if ((lt = this.instructionLatch) == null) {
      this.lock.lock();
      try {

        // Recheck, under lock this time
        if ((lt = this.instructionLatch) == null) {
          lt = this.instructionLatch = new CountDownLatch(slaveCount + 1);
        }

      } finally {
        this.lock.unlock();
      }
    }

    // The slave counts down before waiting, so it counts even if onPoll later throws and aborts
    // its wait.
    lt.countDown();
    while (!lt.await(this.configuration.getPollingTimeout(),
                     this.configuration.getPollingTimeUnit())) {
      // Called once per timed-out wait; an exception from it ends this slave's wait and
      // propagates.
      pollingListener.onPoll();
    }

    return instruction;
  }

  /**
   * Counts down the completion latch and waits until all slaves have
   * completed the job, logging a warning on each poll once the first
   * 20 polls have passed.
   *
   * @param slaveCount
   *          the total number of currently available slaves
   *
   * @param pollingListener
   *          the listener that gets periodically invoked while polling
   */
  final void awaitCompletion(
    final int slaveCount, final PollingListener pollingListener) throws Exception {

    CountDownLatch lt;

    if ((lt = this.completionLatch) == null) {

      synchronized (this) {
        // Check *again* under lock:
        if ((lt = this.completionLatch) == null)
          lt = this.completionLatch = new CountDownLatch(slaveCount);
      }
    }

    logger.debug("{}: awaiting job {} completion...", this, this.jobID);

    lt.countDown();
    // The first 20 timed-out waits are silent; every later one logs a warning with the remaining
    // count.
    int count = 20;
    while (!lt.await(this.configuration.getPollingTimeout(),
                     this.configuration.getPollingTimeUnit())) {

      if (count > 0) {
        count--;
      } else {
        logger.warn("wait for more than 10s, count of CountDownLatch: {}", lt.getCount());
      }

      pollingListener.onPoll();
    }
    logger.debug("{}: All {} slaves completed job {}.", this, slaveCount, this.jobID);
  }

  /**
   * Returns a copy of the JVM shared {@link #allocationData}.
   *
   * @throws IllegalStateException if the allocation data has not yet been set
   *
   * @see SimulationCommonConnector#getAllocationData(int)
   */
  final ByteBuffer copyAllocationData() {

    ByteBuffer orig = this.allocationData.get();

    if (orig == null) throw new IllegalStateException();

    // Locks the shared buffer so concurrent copiers do not interleave their position and limit
    // changes.
    synchronized (orig) {

      final int pos = orig.position();
      final int lim = orig.limit();
      final ByteBuffer copy;
      try {

        // Copies the whole capacity regardless of the original position. For example, capacity 16
        // with position 4 copies all 16 bytes, and the copy's position is then set to 4.
        orig.position(0).limit(orig.capacity());
        copy = ByteBuffer.allocate(orig.remaining());
        copy.put(orig);
        // ByteBuffer.allocate starts big-endian, so the original byte order is set on the copy
        // explicitly.
        copy.order(orig.order());
        copy.position(pos).limit(lim);

        logger.debug("Returning copied allocation data {}...", copy);

        return copy;

      } finally {
        // Restores the shared buffer's position and limit even if allocation or copying throws.
        orig.position(pos).limit(lim);
      }
    }
  }

  /**
   * Atomically sets the {@link #allocationData}, if and only if it has
   * not yet been set.
   *
   * @throws IllegalArgumentException
   *    if the given data is <code>null</code>
   * @throws IllegalStateException
   *    if the allocation data has already been set
   *
   * @see SimulationCommonConnector#setAllocationData(int, ByteBuffer)
   */
  final void setAllocationData(final ByteBuffer partitionAllocations) {

    if (partitionAllocations == null)
      throw new IllegalArgumentException();

    // Only one caller can win the compare-and-set. The buffer is kept by reference, and readers
    // only ever receive copies of it.
    if (!this.allocationData.compareAndSet(null, partitionAllocations))
      throw new IllegalStateException("partition allocation already set");
  }

  /**
   * Marks that a graceful shutdown of this job has been requested.
   */
  final void requestGracefulShutdown() {
    this.gracefulShutdown.set(true);
  }

  /**
   * @see #requestGracefulShutdown()
   */
  final boolean isGracefulShutdownRequested() {
    return this.gracefulShutdown.get();
  }

  /**
   * Records that a slave has thrown an exception during this job.
   *
   * @return <code>true</code> if the flag was set by this caller and
   *         <code>false</code> if it was already set
   *
   * @see #isSlaveExceptionThrown()
   */
  final boolean notifySlaveExceptionThrown() {
    // Exactly one caller gets true, which lets only the first reporter act on the failure.
    return this.exceptionThrown.compareAndSet(false, true);
  }

  /**
   * Returns <code>true</code> if the flag was set by a call to
   * {@link #notifySlaveExceptionThrown()}
   *
   * @see #notifySlaveExceptionThrown()
   */
  final boolean isSlaveExceptionThrown() {
    return this.exceptionThrown.get();
  }

  /**
   * Looks up or creates the {@link CyclicBarrier} for the given identifier
   * and participant count, and then calls
   * {@link CyclicBarrier#await()} on it.
   *
   * @see #getBarrier(String, int)
   */
  final void synchronize(
    final String id, final int participantCount)
    throws BrokenBarrierException, InterruptedException {

    CyclicBarrier       barrier;

    // Lookup and creation are serialized so two first arrivals cannot create separate barriers for
    // one identifier.
    synchronized (this.barriers) {
      barrier = this.getBarrier(id, participantCount);
    }

    assert barrier != null;
    // Awaited outside the lock; holding it here would keep the other participants from reaching
    // the barrier.
    barrier.await();
  }

  /**
   * Returns the cached barrier at the index of the given
   * <code>identifier</code>.  If no such barrier was found, then one
   * is created with the given <code>participantCount</code> and returned.
   * Must be called while holding the lock on {@link #barriers}.
   */
  private final CyclicBarrier getBarrier(
          final String identifier, final int participantCount) {

    if (identifier == null) throw new NullPointerException();
    // CyclicBarrier needs at least one party, so non-positive counts are rejected before any
    // lookup.
    if (participantCount <= 0) throw new IllegalArgumentException();

    final int index = this.configuration
      .getRequiredSynchronizations().indexOf(identifier);

    if (index < 0)
      throw new IllegalStateException("unrecognized barrier ID: " + identifier);

    // A barrier stays cached for the job's lifetime; because it resets after each trip, the same
    // identifier can be synchronized repeatedly.
    CyclicBarrier barrier = this.barriers[index];

    if (barrier == null) {

      barrier = new CyclicBarrier(participantCount);

      // and put the new barrier into our cache (under lock):
      this.barriers[index] = barrier;

    } else {

      // The first caller's participant count fixes the barrier's size; any later mismatch throws.
      if (barrier.getParties() != participantCount)
        throw new IllegalStateException(
          identifier + " illegal participant count: " +
          participantCount + " expected: " + barrier.getParties());
    }

    return barrier;
  }

}
