package cn.com.nordeno.yita.sim.rn;

import cn.com.nordeno.yita.ServiceStartupException;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.YitaSlaveDistributed;
import cn.com.nordeno.yita.hrnia.Master;
import cn.com.nordeno.yita.hrnia.Slave;
import cn.com.nordeno.yita.hrnia.SlaveParentIPCException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.spi.CommonConnector;
import cn.com.nordeno.yita.msc.spi.MscServicesProvider;
import cn.com.nordeno.yita.msc.spi.SlaveConnector;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.spi.YitaServiceLoader;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simulation YITA slave.
 * 
 * <p><b>Class Invariant</b>: <code>null != {@link #master}</code>.
 * 
 * @see Slave
 */
@InterfaceAudience.Private
public class SimulationSlave extends Slave {
  /* A simulated slave that runs the YITA slave code in a thread
   * within the master's process.
   */

  static final Logger logger = LoggerFactory.getLogger(SimulationSlave.class);

  /**
   * Created together with the slave, so thread() always returns this one thread. Its handler
   * reports uncaught throwables into this slave's status.
   */
  private final ExecutionThread executionThread = new ExecutionThread();
  private final SimulationMaster master;
  private final SlaveConnector connector;
  private final YitaSlave yitaSlave;
  private final YITA yita;
  private final int slaveID, slaveCount;
  private final String description;
  private final InetAddress host;

  private final Object lock = new Object();
  /**
   * Starts as RUNNING and leaves it for FAILED or SUCCEEDED. It is volatile so the master's poll
   * reads it without taking the lock.
   */
  private volatile Master.SlaveStatus status = Master.SlaveStatus.RUNNING;

  /**
   * Holds the job ID returned by the last run, and the next run starts from it.
   */
  private volatile int nextJobID;

  /**
   * Initializes <code>this</code>.
   * 
   * @param master
   *          A non-null <code>SimulationMaster</code>.
   * @param jobID
   *          The ID of the next job to run.
   * @param slaveID
   *          A slave ID.
   * @throws YitaException
   * @throws InterruptedException
   */

  @SuppressWarnings("boxing") //$NON-NLS-1$
  public SimulationSlave(final SimulationMaster master, final int jobID, final int slaveID) throws YitaException, InterruptedException {
    // start simulated slave
    super();

    if (null == master) {
      throw new IllegalArgumentException();
    }

    this.nextJobID = jobID;
    this.master = master;

    // get services
    this.yita = YITA.getInstance();
    final YitaServiceLoader serviceLoader = this.yita.getServiceLoader();
    try {
      logger.debug("{}: loading required services...", this); //$NON-NLS-1$
      // RuntimeException, YitaException and InterruptedException pass through. Any other exception
      // while loading the service becomes a ServiceStartupException.
      this.connector = serviceLoader.getService(MscServicesProvider.class).newSlaveConnector();
    }
    catch (final RuntimeException ex) {
      throw ex;
    }
    catch (final YitaException ex) {
      throw ex;
    }
    catch (final InterruptedException ex) {
      throw ex;
    }
    catch (final Exception ex) {
      throw new ServiceStartupException(logger, ex);
    }

    // get slave host and count
    this.slaveID = slaveID;
    // Reads the same config slot the master registered for this index.
    this.host = ((SimulationConfig) YitaForMaster.getInstance().
                        getInstanceConfiguration()).slaveHost(this.slaveID);
    final String prefix = "YITA slave (simulated) " + this.slaveID; //$NON-NLS-1$
    this.description = prefix + ':' + this.host;
    try {
      // This reads back the count the master set with setSlaveCount before building any slave.
      this.slaveCount =
        this.connector.getSlaveCount(PollingListener.NOOP);
    }
    catch (final RuntimeException ex) {
      throw ex;
    }
    catch (final YitaException ex) {
      throw ex;
    }
    catch (final InterruptedException ex) {
      throw ex;
    }
    catch (final Exception ex) {
      throw new SlaveParentIPCException(logger,
          "failure during getting slave count", ex); //$NON-NLS-1$
    }

    // build slave
    this.yitaSlave =
      new EnvironmentSlave(this.yita, slaveID, this.connector, prefix);
  }

  /**
   * Yields this slave's ID.
   * 
   * @return A slave ID.
   */

  public final int getSlaveID() {
    return this.slaveID;
  }

  /** {@inheritDoc} */

  @Override
  public void register(final String yitaInstanceID,
                       final int slaveID,
                       final CommonConnector masterSlaveConnection)
                       throws YitaException, InterruptedException {
    logger.debug("{}: registration complete.", this.description); //$NON-NLS-1$
  }

  /**
   * Yields the thread for this slave.
   * 
   * @return A non-<code>null</code> <code>ExecutionThread</code>.
   */

  public final ExecutionThread thread() {
    return this.executionThread;
  }

  /**
   * Yields this slave's backing slave.
   * 
   * @return A non-<code>null</code> <code>YitaSlave</code>.
   */

  public final YitaSlave slave() {
    return this.yitaSlave;
  }

  private final void runYitaSlave() throws Exception {
    this.nextJobID = this.yitaSlave.run(this.master, this.nextJobID);
  }

  /**
   * Sets FAILED unconditionally, even over SUCCEEDED.
   */
  private final void markFailed(final Throwable t) {
    synchronized (this.lock) {
      logger.error("{}: failure", this.yitaSlave, t); //$NON-NLS-1$
      this.status = Master.SlaveStatus.FAILED;
    }
  }

  /**
   * Moves only RUNNING to SUCCEEDED. The unlocked check is a fast path. The check under the lock
   * stops it from overwriting a concurrent markFailed. Both the finally in run and shutdown call
   * it, so a second call does nothing.
   */
  private final void markSucceeded() {
    if (Master.SlaveStatus.RUNNING != this.status) {
      return;
    }
    synchronized (this.lock) {
      if (Master.SlaveStatus.RUNNING != this.status) {
        return;
      }
      this.status = Master.SlaveStatus.SUCCEEDED;
    }
  }

  private final class EnvironmentSlave extends YitaSlaveDistributed {
    EnvironmentSlave(final YITA yita, final int slaveID, final SlaveConnector connector, final String prefix) {
      super(yita, slaveID, connector, prefix);
    }

    @Override
    protected final String getenv(final String s) {
      // Environment lookups go to the master's copied map, not the process environment.
      return SimulationSlave.this.master.getEnv(s);
    }
  }

  // ////////////////////////////////////////////////////////////
  // ExecutionThread nested class                               //
  // ////////////////////////////////////////////////////////////

  /**
   * A thread for running the backing <code>YitaSlave</code>.
   * 
   * <p><b>Class Invariant</b>: <code>null != {@link #slave()}</code>.
   */

  public final class ExecutionThread extends Thread {
    private volatile boolean shutdownRequested = false;

    private ExecutionThread() {
      // Catches what escapes run's catch blocks, such as an Error, and marks the slave failed.
      this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable exception) {
          assert thread instanceof ExecutionThread;
          logger.error("{}: uncaught exception", this, exception); //$NON-NLS-1$
          ((ExecutionThread) thread).slave().markFailed(exception);
        }
      });
    }

    /**
     * Yields the slave behind this thread.
     * 
     * @return A non-<code>null</code> <code>SimulationSlave</code>.
     */

    public final SimulationSlave slave() {
      return SimulationSlave.this;
    }

    /**
     * Yields this thread's state.
     * 
     * @return A <code>SlaveStatus</code>.
     */

    public final Master.SlaveStatus getStatus() {
      return SimulationSlave.this.status;
    }

    /* Thread behavior                                                 */

    /**
     * <b>Do not attempt to invoke this method.</b>
     * 
     * @see java.lang.Thread#run()
     */

    @SuppressWarnings("boxing") //$NON-NLS-1$
    @Override
    public final void run() {
      try {
        logger.debug("{}: registering...", SimulationSlave.this.yitaSlave); //$NON-NLS-1$
        // Order: register, then block until all slaveCount slaves have notified the master, then
        // enter the main loop.
        SimulationSlave.this.register(SimulationSlave.this.yita.getYitaInstanceID(),
            SimulationSlave.this.slaveID, SimulationSlave.this.connector);
        logger.debug("{}: notifying master...", SimulationSlave.this.yitaSlave); //$NON-NLS-1$
        SimulationSlave.this.connector.notifyMasterAndWaitSlavesReady(SimulationSlave.this.slaveCount, PollingListener.NOOP);
        logger.debug("{}: beginning main loop...", SimulationSlave.this.yitaSlave); //$NON-NLS-1$
        SimulationSlave.this.runYitaSlave();
        logger.debug("{}: exiting slave thread...", SimulationSlave.this.yitaSlave); //$NON-NLS-1$
      }
      catch (@SuppressWarnings("unused") final InterruptedException ex) {
        // An interrupt from shutdown is a normal stop. Any other interrupt counts as a failure.
        if (!this.shutdownRequested) {
          SimulationSlave.this.markFailed(ex);
        }
      }
      catch (final Exception ex) {
        SimulationSlave.this.markFailed(ex);
      }
      finally {
        // Runs after failures too. Because markSucceeded keeps FAILED, this only settles a status
        // that is still RUNNING.
        SimulationSlave.this.markSucceeded();
      }
    }

    /**
     * Kindly asks this thread to shut down and waits for it to end.
     */

    public final void shutdown() {
      // The flag is set before the interrupt so run sees it when InterruptedException arrives.
      this.shutdownRequested = true;
      this.interrupt();
      // Waits for run to end. If the calling thread is interrupted while waiting, this is logged,
      // the interrupt status is restored and shutdown returns without waiting further.
      try {
        this.join();
      }
      catch (@SuppressWarnings("unused") final Exception ex) {
        logger.debug("{}: caught interrupt on shutdown", SimulationSlave.this.yitaSlave); //$NON-NLS-1$
        Thread.currentThread().interrupt();
        return;
      }
      // Makes sure the status leaves RUNNING once the thread has ended.
      SimulationSlave.this.markSucceeded();
    }
  }

}
