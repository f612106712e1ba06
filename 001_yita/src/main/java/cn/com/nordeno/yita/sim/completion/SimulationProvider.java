package cn.com.nordeno.yita.sim.completion;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.completion.ControllerProxy;
import cn.com.nordeno.yita.completion.TrackingMatrix;
import cn.com.nordeno.yita.completion.spi.CompletionServicesProvider;
import cn.com.nordeno.yita.completion.spi.CompletionTracker;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks sent partition keys by way of matrices which are shared across all
 * slaves running inside the same JVM, one matrix per allocated host.
 */
@InterfaceAudience.Private
public final class SimulationProvider extends CompletionServicesProvider {

  /** The logger. */
  private static final Logger logger = LoggerFactory.getLogger(CompletionServicesProvider.class);

  /**
   * Managed internally, this array is expanded as needed in order to ensure
   * that the number of shared matrices matches the current allocation count.
   */
  private SharedMatrix[] matrices;

  /**
   * This is the total number of allocated
   * {@link #matrices shared matrices}, -1 if uninitialized.
   */
  private volatile int matrixCount = -1;

  /**
   * Detaches the shared matrix belonging to the given slave.
   */
  @Override
  protected void start(YitaSlave trackerSlave) {
    // Clears both the matrix and the proxy for this slave's index, so any broadcast into it fails
    // with IllegalStateException until beginTracking attaches again.
    matrixFor(trackerSlave).detach();
  }

  @Override
  public CompletionTracker newCompletionTracker(
  final YitaSlave trackerSlave) throws Exception {
    // Each tracker is bound to one slave, but sends go into every host's matrix in this provider,
    // not just its own.
    return new CompletionTracker() {

      /** Our slave. */
      private final YitaSlave slave = trackerSlave;

      @Override
      public void beginTracking(ControllerProxy proxy) throws Exception {

        // Checked here so a null proxy fails before logging or touching the shared matrix; attach
        // would otherwise dereference it.
        if (proxy == null) throw new NullPointerException();

        logger.debug("{}: starting completion tracking using: {} controller: {}",
                     this.slave, this, proxy);

        // matrixFor first grows the array to the allocated host count, so any slave ID below that
        // count has a matrix.
        SharedMatrix parent = matrixFor(this.slave);
        parent.attach(proxy);
      }

      @Override
      public void stopTracking() throws Exception {

        logger.debug("{}: stopping completion tracking using: {}", this.slave, this);

        SharedMatrix parent = matrixFor(this.slave);
        parent.detach();
      }

      @Override
      public void sendSentKeys(
      int srcFlowletID, int srcPartitionID, int dstFlowletID,
      ByteBuffer partitionData) throws Exception {

        // Every index below this count must already be attached; the first detached one throws,
        // and lower indices have already stored the keys.
        final int allocatedHostCount = this.slave.getCurrentWorkflow()
                                                 .getAllocatedHostCount();

        // Expand the matrices if needed
        expandMatrices(allocatedHostCount);

        // send the sent keys to all allocated hosts/slaves.
        for(int i=0;i<allocatedHostCount;i++) {
          // Safe to index because expandMatrices left matrices.length at least allocatedHostCount.
          matrices[i].storeSentKeys(srcFlowletID, srcPartitionID, dstFlowletID, partitionData);
        }
      }

      @Override
      public ByteBuffer getSentKeys(
        int srcFlowletID, int srcPartitionID, int dstFlowletID
      ) throws Exception {
        // Reads only this slave's matrix, so a detached slave gets IllegalStateException.
        SharedMatrix parent = matrixFor(this.slave);
        return parent.readSentKeys(srcFlowletID, srcPartitionID, dstFlowletID);
      }
    };
  }

  /**
   * This method expands the {@link #matrices shared matrices} as needed in
   * order to ensure that at least the given matricity exist.  That is,
   * after execution, <code>matrices.length >= matricity</code>.
   */
  private final void expandMatrices(final int matricity) {

    // Growth only ever happens under this lock and never shrinks the array. For example, count 2
    // to 4 keeps matrices 0 and 1 with their attachments and creates new, detached matrices 2 and
    // 3.
    synchronized (this) {
      // Check if we need to expand the number of shared matrices available:
      if (this.matrixCount < matricity) {

        final int was = this.matrixCount;
        // The count is updated before the array is replaced, but both happen inside the lock, so
        // another expander cannot see one without the other.
        final int required = this.matrixCount = matricity;

        if (this.matrices != null) {

          if (logger.isDebugEnabled())
            logger.debug("Expanding shared matrices, currently: {} required: {}", was, required);

          // First copy the old elements to the expanded array:
          this.matrices = Arrays.copyOf(this.matrices, required);

          // Next, initialize the newly added elements:
          for (int i = Math.max(0, was); i < required; ++i)
            this.matrices[i] = new SharedMatrix(i);

        } else {

          if (logger.isDebugEnabled())
            logger.debug("Initializing shared matrices: {}", required);

          this.matrices = new SharedMatrix[required];

          for (int i = 0; i < required; ++i)
            this.matrices[i] = new SharedMatrix(i);
        }
      }
    }
  }

  /**
   * Returns the {@link SharedMatrix} at the index of the given slave's ID in
   * {@link #matrices}, expanding the array to the current allocated host
   * count as needed.  If the slave's ID is out of range, diagnostic
   * information is printed and the exception is rethrown.
   */
  private final SharedMatrix matrixFor(final YitaSlave trackerSlave) {

    assert trackerSlave != null;

    // Expand the matrices if needed
    expandMatrices(trackerSlave.getCurrentWorkflow().getAllocatedHostCount());

    // An ID at or beyond the array length raises ArrayIndexOutOfBoundsException, which is logged
    // here and rethrown unchanged.
    try { return this.matrices[trackerSlave.getID()]; }
    catch (RuntimeException e) {

      System.err.println("Allocation Count: "+trackerSlave.getCurrentWorkflow().
                         getAllocatedHostCount());
      System.err.println("Tracking Length:  "+this.matrices.length);
      System.err.println("Slave ID:         "+trackerSlave.getID());
      
      throw e;
    }
  }

  /**
   * This thread-safe class abstracts access to an index instance in
   * {@link SimulationProvider#matrices}, holding the tracking matrix and
   * controller proxy of the slave currently attached to it.
   */
  private final class SharedMatrix {

    /**
     * The index of this instance in {@link SimulationProvider#matrices},
     * used for diagnostics.
     */
    private final int index;

    /**
     * The proxy object used to invoke
     * {@link ControllerProxy#receivedSentKeys(int) receivedSentKeys}.
     *
     * <p>This reference is initialized in the synchronized
     * {@link #attach(ControllerProxy)} method and cleared in the
     * synchronized {@link #detach()} method.</p>
     */
    private volatile ControllerProxy proxy = null;

    /**
     * The matrix in which partition keys are
     * {@link TrackingMatrix#set(Object, int, int, int) set} and from which
     * they are {@link TrackingMatrix#get(Class, int, int, int) get}.  This is
     * always initialized and cleared alongside the {@link #proxy} member.
     *
     * @see #proxy
     * @see #attach(ControllerProxy)
     * @see #detach()
     */
    private volatile TrackingMatrix trackingMatrix = null;

    /**
     * The constructor
     * @param index the numeric index at which this instance resides in
     *     {@link SimulationProvider#matrices}
     */
    private SharedMatrix(final int index) {
      this.index = index;
    }

    /**
     * Grabs the given <code>proxy</code>'s
     * {@link ControllerProxy#getTrackingMatrix() backing tracking matrix}
     * in order to store incoming partition keys.
     */
    private final void attach(final ControllerProxy proxy) {

      // Both fields change together under this instance's lock, and readers check each one for
      // null before use.
      synchronized (this) {
        this.trackingMatrix = proxy.getTrackingMatrix();
        this.proxy = proxy;
      }
    }

    /**
     * Reads and returns the sent keys for the given parameters.  If the
     * underlying {@link #trackingMatrix} has not yet been assigned,
     * {@link IllegalStateException} is thrown.
     */
    private final ByteBuffer readSentKeys(
       final int srcFlowletID,
       final int srcPartitionID,
       final int dstFlowletID) {

      // Read the member once without synchronizing.
      final TrackingMatrix m = this.trackingMatrix;

      if (m == null) throw new IllegalStateException();

      return m.get(ByteBuffer.class, srcFlowletID, srcPartitionID, dstFlowletID);
    }

    /**
     * First stores the partition keys in the underlying
     * {@link TrackingMatrix}, and then invokes
     * {@link ControllerProxy#receivedSentKeys(int) receivedSentKeys} for the
     * destination flowlet.  If no matrix or proxy is attached,
     * {@link IllegalStateException} is thrown.
     */
    private final void storeSentKeys(
       final int srcFlowletID,
       final int srcPartitionID,
       final int dstFlowletID,
       final ByteBuffer partitionData) {

      // Read these members once without synchronizing.
      final TrackingMatrix m = this.trackingMatrix;
      // Each volatile field is copied to a local once, so the null checks and the calls below use
      // the same references even if detach runs meanwhile.
      final ControllerProxy c = this.proxy;

      if (m == null) {
        throw new IllegalStateException("shared matrix " + index + " missing underlying tracking matrix");
      }

      if (c == null) {
        throw new IllegalStateException("shared matrix " + index + " missing proxy");
      }

      // Store the given keys before notifying the controller:
      m.set(partitionData, srcFlowletID, srcPartitionID, dstFlowletID);

      // Called only after set, so the controller already finds the keys when it is notified.
      c.receivedSentKeys(dstFlowletID);
    }

    /** Sets both #trackingMatrix and #proxy to <code>null</code>. */
    private final void detach() {
      // Detaching an already detached matrix only writes null again.
      synchronized (this) {
        this.trackingMatrix = null;
        this.proxy = null;
      }
    }
  }
}
