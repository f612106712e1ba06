/*
 * Runs simulated slaves as threads inside this process instead of remote processes. spawnSlaves
 * reads the slave count and hosts from the simulation configuration and publishes them through the
 * connector. It then builds one SimulationSlave per index, files each slave's thread under its
 * slave ID and starts the threads. poll combines the thread statuses, and killSlaves raises the
 * flag that isShutdownRequested reports before stopping each thread. spawnSlaves must run first,
 * since poll and killSlaves throw MasterRNException while no threads exist.
 */
package cn.com.nordeno.yita.sim.rn;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.hrnia.Master;
import cn.com.nordeno.yita.hrnia.MasterChildIPCException;
import cn.com.nordeno.yita.hrnia.MasterRNException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.AppState;
import cn.com.nordeno.yita.monitoring.Stats;
import cn.com.nordeno.yita.msc.spi.CommonConnector;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simulation YITA master that runs one or more subthreads.
 * 
 * @see SimulationSlave
 */
@InterfaceAudience.Private
public class SimulationMaster extends Master implements YitaSlave.Delegate {
  /* A scaled-down implementation of a Master that runs one or more
   * simulated slaves as threads within this process.
   */

  private static final Logger logger = LoggerFactory.getLogger(SimulationMaster.class);

  /**
   * Set by spawnSlaves and read by slave threads through getEnv, so it is wrapped as a
   * synchronized map.
   */
  private Map<String, String> environment;
  /**
   * Indexed by slave ID. It is null until spawnSlaves, and killSlaves sets each slot back to null.
   */
  private SimulationSlave.ExecutionThread[] slaveThreads;

  /**
   * Volatile because slave threads read it through isShutdownRequested while killSlaves writes it
   * from another thread.
   */
  private volatile boolean shutdownRequested = false;
  private boolean gracefulShutdown = false;

  /** {@inheritDoc} */

  @Override
  public String getRNKind() {
    return "sim"; //$NON-NLS-1$
  }

  /** {@inheritDoc} */

  @Override
  public void connect() {
    logger.debug("{}: connected (no-op).", this); //$NON-NLS-1$
  }

  /** {@inheritDoc} */

  @Override
  public void prepareToDisconnect(final AppState finalState) {
    logger.debug("{}: prepared to disconnected (no-op).", this); //$NON-NLS-1$
  }

  /** {@inheritDoc} */

  @Override
  public void disconnect(final String historyUrl) {
    logger.debug("{}: disconnected (no-op).", this); //$NON-NLS-1$
  }

  /** {@inheritDoc} */

  @Override
  public void register() throws MasterRNException {
    logger.debug("{}: registered (no-op).", this); //$NON-NLS-1$
  }

  /** {@inheritDoc} */

  @Override
  public void spawnSlaves(final Map<String, String> env,
                          final CommonConnector masterSlaveConnection)
                          throws YitaException, InterruptedException {
    final SimulationConfig instanceConfiguration =
                               (SimulationConfig) YitaForMaster.getInstance().getInstanceConfiguration();
    final int slaveCount = instanceConfiguration.slaveCount();
    this.slaveThreads = new SimulationSlave.ExecutionThread[slaveCount];

    if (null == env || null == masterSlaveConnection) {
      throw new NullPointerException();
    }

    // Copies the caller's map, so later changes to env are not seen by the slaves.
    this.environment = Collections.synchronizedMap(new HashMap<String, String>(env));

    // Runtime, YITA and interrupt exceptions pass through unchanged, while any other exception is
    // wrapped in MasterChildIPCException.
    try {
      logger.debug("{}: setting slave count: {}...", this, slaveCount); //$NON-NLS-1$
      masterSlaveConnection.setSlaveCount(slaveCount);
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
      throw new MasterChildIPCException(logger, "failure updating slave count", ex); //$NON-NLS-1$
    }

    logger.debug("{}: instantiating slaves...", this); //$NON-NLS-1$
    for (int i = 0; i < slaveCount; ++i) {
      final InetAddress address = instanceConfiguration.slaveHost(i);
      try {
        logger.debug("{}: registering (canonical host: {})...", "YITA master (simulated)", address); //$NON-NLS-1$ //$NON-NLS-2$
        // The canonical host name is published to the connector and also used as the key for the
        // slave's Stats entry.
        masterSlaveConnection.setSlaveHost(i, address.getCanonicalHostName());
        Stats.getInstance().addSlave(address.getCanonicalHostName(), null);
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
        throw new MasterChildIPCException(logger, "failure during slave registration", ex); //$NON-NLS-1$
      }
      // Each slave starts at job 0 and is given index i as its ID. With slaveCount 3, only IDs 0
      // to 2 fit the array, and an ID of 3 is rejected below.
      final SimulationSlave slave = new SimulationSlave(this, 0, i);
      final int slaveID = slave.getSlaveID();
      if (0 > slaveID || slaveID >= this.slaveThreads.length) {
        throw new IllegalStateException("simulated slave has illegal ID: " //$NON-NLS-1$
            + slaveID + " count: " +  slaveCount);  //$NON-NLS-1$
      }
      // Rejects two slaves claiming the same ID. Together with the range check, this means every
      // slot is filled once the loop ends, which the assert below relies on.
      if (null != this.slaveThreads[slaveID]) {
        throw new IllegalStateException("slave already assigned ID: " + slaveID); //$NON-NLS-1$
      }
      this.slaveThreads[slaveID] = slave.thread();
    }

    logger.debug("{}: starting slave threads...", this); //$NON-NLS-1$
    // Threads start only after every slave has been built and registered, so no slave runs before
    // the full set is known.
    for (final Thread t : this.slaveThreads){
      assert null != t;
      t.start();
    }
  }

  /** {@inheritDoc} */

  @Override
  public SlaveStatus poll() throws MasterRNException {
    if (null == this.slaveThreads) {
      throw new MasterRNException(logger, "poll before spawning slaves"); //$NON-NLS-1$
    }
    // Returns the first FAILED or RUNNING status in ID order. For statuses SUCCEEDED, RUNNING,
    // FAILED the loop stops at index 1 and reports RUNNING. SUCCEEDED is returned only when no
    // slave is FAILED or RUNNING, including when there are zero slaves.
    for (final SimulationSlave.ExecutionThread thread : this.slaveThreads) {
      final SlaveStatus status = thread.getStatus();
      if (SlaveStatus.FAILED == status) {
        return SlaveStatus.FAILED;
      }
      if (SlaveStatus.RUNNING == status) {
        return SlaveStatus.RUNNING;
      }
    }
    return SlaveStatus.SUCCEEDED;
  }

  /** {@inheritDoc} */

  @Override
  public boolean gracefulShutdownRequested() {
    return this.gracefulShutdown;
  }

  /**
   * Requests a graceful shutdown.
   */

  public void requestGracefulShutdown() {
    this.gracefulShutdown = true;
  }

  /** {@inheritDoc} */

  @Override
  public void killSlaves() throws MasterRNException, InterruptedException {
    if (null == this.slaveThreads) {
      throw new MasterRNException(logger, "kill slaves before spawning slaves"); //$NON-NLS-1$
    }

    // kill threads
    this.shutdownRequested = true;
    // Each shutdown interrupts its thread and waits for it to end. Nulling the slot makes a
    // repeated call skip threads already stopped.
    for (int i = 0, length = this.slaveThreads.length; i < length; ++i) {
      if (null != this.slaveThreads[i]) {
        this.slaveThreads[i].shutdown();
        this.slaveThreads[i] = null;
      }
    }
  }

  final String getEnv(final String s) {
    assert null != this.environment;
    // A null key is rejected here instead of being passed to the map.
    if (null == s) {
      throw new NullPointerException();
    }
    return this.environment.get(s);
  }

  /** {@inheritDoc} */

  @Override
  public void updateSharedConfiguration(final int jobID) throws YitaException, InterruptedException {
    // no-op
  }

  /** {@inheritDoc} */

  @Override
  public boolean isShutdownRequested(final int jobID) throws YitaException, InterruptedException {
    // The job ID is ignored, so a single flag covers every job once killSlaves has run.
    return this.shutdownRequested;
  }

  /* Debug                                                               */

  /** {@inheritDoc} */

  @Override
  public String toString() {
    return "YITA master (simulated)"; //$NON-NLS-1$
  }

}
