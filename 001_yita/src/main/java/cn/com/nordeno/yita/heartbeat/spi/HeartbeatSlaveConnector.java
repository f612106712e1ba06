/*
 * Adds slave-side start and stop of the connection to the common reporting methods.
 */
package cn.com.nordeno.yita.heartbeat.spi;

import cn.com.nordeno.yita.heartbeat.HeartbeatException;

public interface HeartbeatSlaveConnector extends HeartbeatCommonConnector {
  void startSlaveConnection() throws HeartbeatException;

  void stopSlaveConnection() throws HeartbeatException;
}
