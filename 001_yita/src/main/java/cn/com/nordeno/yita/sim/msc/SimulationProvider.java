package cn.com.nordeno.yita.sim.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.Configuration;
import cn.com.nordeno.yita.msc.spi.MasterConnector;
import cn.com.nordeno.yita.msc.spi.MscServicesProvider;
import cn.com.nordeno.yita.msc.spi.SlaveConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master/slave communication provider for simulation inside a single JVM.
 *
 * <p>
 *   The master and all slaves must be part of a single JVM instance in
 *   order for this facility to function properly.  This is achieved by
 *   utilizing a single object, the {@link #sharedState shared state}, which
 *   provides synchronized access to the information used by both master
 *   and slaves.
 * </p>
 */
@InterfaceAudience.Private
public final class SimulationProvider extends MscServicesProvider {

  /** The logger instance is initialized privately. */
  private static final Logger logger = LoggerFactory.getLogger(SimulationCommonConnector.class);

  /**
   * Initialized once in {@link #initialize(Configuration)} and read
   * in {@link #newMasterConnector()} and {@link #newSlaveConnector()}.
   */
  private volatile SharedState sharedState = null;

  /**
   * Creates the shared state.
   *
   * @throws IllegalStateException if already initialized
   */
  @Override
  public void initialize(Configuration configuration) {

    if (configuration == null) throw new NullPointerException();

    SharedState s;

    // A second call throws whether it sees the state before or after taking the lock, so there is
    // only ever one shared state and every connector uses it.
    if ((s = this.sharedState) == null) {
      synchronized (this) {

        // Make *doubly* sure:
        if ((s = this.sharedState) != null) {
          throw new IllegalStateException();
        }

        s = this.sharedState = new SharedState(configuration);

        logger.trace("Using shared state: {}", s);
      }

      return;
    }

    throw new IllegalStateException();
  }

  @Override
  public MasterConnector newMasterConnector() throws Exception {

    // The volatile field is read once, so the null check and the constructor use the same
    // instance. Calling this before initialize throws.
    SharedState sharedState = this.sharedState;
    if (sharedState == null) throw new IllegalStateException();

    return new SimulationMasterConnector(sharedState);
  }

  @Override
  public SlaveConnector newSlaveConnector() throws Exception {

    SharedState sharedState = this.sharedState;
    if (sharedState == null) throw new IllegalStateException();

    return new SimulationSlaveConnector(sharedState);
  }
}
