/*
 * Supplies heartbeat connectors for the single-JVM simulation in which every operation does
 * nothing: initialize ignores its configuration, and each master and slave connector method
 * returns at once without opening a connection, waiting or reporting. Callers may therefore invoke
 * these methods in any order and any number of times, and no heartbeat state is kept between
 * calls.
 */
package cn.com.nordeno.yita.sim.heartbeat;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.heartbeat.HeartbeatException;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatMasterConnector;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatServicesProvider;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatSlaveConnector;

public class SimulationProvider extends HeartbeatServicesProvider {

  @Override
  public void initialize(Configuration config) {
  }

  @Override
  public HeartbeatMasterConnector newMasterConnector() throws HeartbeatException {
    return new HeartbeatMasterConnector() {
      @Override
      public void startMasterConnection() throws HeartbeatException {
      }

      @Override
      public void waitSlaveConnection() throws HeartbeatException {
      }

      @Override
      public void stopMasterConnection() throws HeartbeatException {
      }

      @Override
      public void startReportHeartbeat(YitaSlave yitaSlave) throws HeartbeatException {
      }

      @Override
      public void stopReportHeartbeat() throws HeartbeatException {
      }
    };
  }

  @Override
  public HeartbeatSlaveConnector newSlaveConnector() throws HeartbeatException {
    return new HeartbeatSlaveConnector() {
      @Override
      public void startSlaveConnection() throws HeartbeatException {
      }

      @Override
      public void stopSlaveConnection() throws HeartbeatException {
      }

      @Override
      public void startReportHeartbeat(YitaSlave yitaSlave) throws HeartbeatException {
      }

      @Override
      public void stopReportHeartbeat() throws HeartbeatException {
      }
    };
  }
}
