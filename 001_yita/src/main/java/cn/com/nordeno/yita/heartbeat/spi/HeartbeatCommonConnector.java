/*
 * Starts and stops heartbeat reporting for a YitaSlave; shared by master and slave connectors.
 */
package cn.com.nordeno.yita.heartbeat.spi;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.heartbeat.HeartbeatException;

public interface HeartbeatCommonConnector {
  void startReportHeartbeat(YitaSlave slave) throws HeartbeatException;

  void stopReportHeartbeat() throws HeartbeatException;
}
