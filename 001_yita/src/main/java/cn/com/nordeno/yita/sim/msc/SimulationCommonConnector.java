/*
 * Implements the connector operations shared by master and slave in the single-JVM simulation by
 * forwarding each call to one SharedState. Host and slave-count calls go to SharedState directly,
 * while each per-job call first fetches the job's SharedJobState through getJobState. That lookup
 * creates the state on first use, so an unseen job ID yields a fresh state rather than an error.
 * Because all connectors built by one provider hold the same SharedState, a value set through one
 * connector is visible through every other.
 */
package cn.com.nordeno.yita.sim.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

import java.nio.ByteBuffer;
import java.util.concurrent.BrokenBarrierException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation of
 * {@link cn.com.nordeno.yita.msc.spi.CommonConnector common connector}
 * delegates to a single instance of {@link SharedState}.
 */
@InterfaceAudience.Private
public class SimulationCommonConnector implements CommonConnector {

  /** The shared logger, initialized privately. */
  static final Logger logger = LoggerFactory.getLogger(SimulationCommonConnector.class);

  /**
   * The state shared by all connectors, accessible to subclasses.
   */
  protected final SharedState sharedState;

  SimulationCommonConnector(SharedState sharedState) {
    // Rejecting null here lets every later delegation dereference sharedState without checking.
    if (sharedState == null) throw new NullPointerException();
    this.sharedState = sharedState;
  }

  @Override
  public String getMasterHost() throws Exception {
    return sharedState.getMasterHost();
  }

  @Override
  public void setMasterHost(String hostname) throws Exception {
    this.sharedState.setMasterHost(hostname);
  }

  @Override
  public void setSlaveCount(int slaveCount) throws Exception {
    this.sharedState.setSlaveCount(slaveCount);
  }

  @Override
  public int getSlaveCount(PollingListener pollingListener) throws Exception {
    // Blocks, calling the listener on each polling timeout, until some connector has called
    // setSlaveCount with a positive value.
    return this.sharedState.awaitSlaveCount(pollingListener);
  }

  @Override
  public void setSlaveHost(final int slaveID, final String host) throws Exception {
    this.sharedState.setSlaveHost(slaveID, host);
  }

  @Override
  public String[] getSlaveHosts() throws Exception {
    // The array is sized by the number of stored hosts and indexed by slave ID, so IDs must run
    // from 0 without gaps; hosts for IDs 0, 1 and 2 fill an array of length 3.
    return this.sharedState.getSlaveHosts();
  }

  @Override
  public void setAllocationData(int jobID, ByteBuffer partitionAllocations) throws Exception {
    // Only the first call per job succeeds; a second call throws IllegalStateException and the
    // first buffer is kept.
    SharedJobState jobState;
    (jobState = this.sharedState.getJobState(jobID))
      .setAllocationData(partitionAllocations);
  }

  @Override
  public ByteBuffer getAllocationData(int jobID) throws Exception {
    SharedJobState jobState;
    // Returns a new buffer with the same contents, byte order, position and limit, so callers may
    // move its position without affecting others; throws IllegalStateException if no data was set
    // for the job.
    return (jobState = this.sharedState.getJobState(jobID)).copyAllocationData();
  }

  @Override
  public boolean notifySlaveExceptionThrown(int jobID) throws Exception {
    SharedJobState jobState;
    // Returns true only to the first caller per job, so a single slave can act on the first
    // failure.
    return (jobState = this.sharedState.getJobState(jobID)).notifySlaveExceptionThrown();
  }

  @Override
  public boolean isSlaveExceptionThrown(int jobID) throws Exception {
    SharedJobState jobState;
    return (jobState = this.sharedState.getJobState(jobID)).isSlaveExceptionThrown();
  }

  @Override
  public void notifyGracefulShutdownRequested(int jobID) throws Exception {
    SharedJobState jobState;
    (jobState = this.sharedState.getJobState(jobID)).requestGracefulShutdown();
  }

  @Override
  public boolean isGracefulShutdownRequested(int jobID) throws Exception {
    SharedJobState jobState;
    return (jobState = this.sharedState.getJobState(jobID)).isGracefulShutdownRequested();
  }

  @Override
  public void waitCurrentJobTermination(
    final int jobID, final int candidateCount, final PollingListener pollingListener)
    throws Exception {
    // The first caller sizes the completion latch with candidateCount, and each caller counts it
    // down once before waiting, so the call returns only after candidateCount callers have
    // arrived.
    SharedJobState jobState;
    (jobState = this.sharedState.getJobState(jobID))
                                .awaitCompletion(candidateCount, pollingListener);
  }

  @Override
  public void synchronize(
    final int jobID, final int participantCount, final String identifier)
    throws BrokenBarrierException, InterruptedException {
    // The identifier must be one of the configuration's required synchronizations, and every
    // participant must pass the same participantCount as the first caller, otherwise
    // IllegalStateException is thrown.
    SharedJobState jobState;
    (jobState = this.sharedState.getJobState(jobID))
                                .synchronize(identifier, participantCount);
  }
}
