/*
 * Master side of the single-JVM simulation: job IDs, slave readiness, instruction publication and
 * per-job cleanup are served by the SharedState it shares with the slave connectors, while
 * initialize and the no-argument cleanup do nothing.
 */
package cn.com.nordeno.yita.sim.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;
import cn.com.nordeno.yita.msc.spi.MasterConnector;

/**
 * Simulates master/slave distributed environment inside JVM for
 * development and debugging purposes.
 *
 * This implementation is very simple and trivially
 * delegates to its {@link SharedState shared state}.
 */
@InterfaceAudience.Private
public class SimulationMasterConnector extends SimulationCommonConnector implements MasterConnector {

  SimulationMasterConnector(SharedState sharedState) {
    super(sharedState);
  }

  @Override
  public void initialize() throws Exception {
  }

  @Override
  public int getAndIncrementNextJobID() {
    // Atomic, so concurrent callers never receive the same job ID; getNextJobID only reads the
    // counter.
    return this.sharedState.getAndIncrementNextJobID();
  }

  @Override
  public int getNextJobID() {
    return this.sharedState.getNextJobID();
  }

  @Override
  public void waitSlavesReady(final int slaveCount, final PollingListener pollingListener) throws Exception {
    // The master counts down the same ready latch as the slaves, sized slaveCount + 1, and clears
    // it afterwards so the next round starts with a new latch.
    this.sharedState.awaitSlavesAndReset(slaveCount, pollingListener);
  }

  @Override
  public void setSlaveInstruction(
    final int jobID, final int candidateCount, final SlaveInstruction instr,
    final PollingListener pollingListener) throws Exception {

    // Publishing counts down the instruction latch once; slaves waiting for the instruction are
    // released only when candidateCount slaves and this master have all arrived.
    SharedJobState s;
    (s = sharedState.getJobState(jobID)).publishInstruction(instr, candidateCount, pollingListener);
  }

  @Override
  public void cleanup(int jobID) throws Exception {
    // Drops the job's state from the table; a later getJobState with the same ID creates a fresh
    // state.
    this.sharedState.releaseJobState(jobID);
  }

  @Override
  public void cleanup() throws Exception {
  }
}
