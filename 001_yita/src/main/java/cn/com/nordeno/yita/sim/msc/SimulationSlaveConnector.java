/*
 * Slave side of the single-JVM simulation, adding readiness signalling and instruction retrieval
 * to the common connector; both block on latches in the shared state until the master and every
 * slave have arrived.
 */
package cn.com.nordeno.yita.sim.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;
import cn.com.nordeno.yita.msc.spi.SlaveConnector;

/**
 * Simulates master/slave distributed environment inside JVM for
 * development and debugging purposes.
 *
 * @see SimulationMasterConnector
 * @see SimulationCommonConnector
 */
@InterfaceAudience.Private
public class SimulationSlaveConnector extends SimulationCommonConnector implements SlaveConnector {

  /**
   * @see SimulationProvider#newSlaveConnector()
   */
  SimulationSlaveConnector(SharedState sharedState) {
    super(sharedState);
  }

  @Override
  public void notifyMasterAndWaitSlavesReady(int expectedSlaveCount, PollingListener listener) throws Exception {
    // Counts down the ready latch that the master resets, so each readiness round needs
    // expectedSlaveCount slave calls plus one master call.
    sharedState.signalAndAwaitSlaves(expectedSlaveCount, listener);
  }

  @Override
  public SlaveInstruction getSlaveInstruction(int jobID, int slaveCount, PollingListener listener) throws Exception {
    SharedJobState state;
    // Returns the instruction stored by the master's setSlaveInstruction once slaveCount + 1
    // arrivals release the latch, polling the listener on each timeout.
    return (state = sharedState.getJobState(jobID)).awaitInstruction(slaveCount, listener);
  }
}
