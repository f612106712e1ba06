/*
 * Adds master-side connection steps: start the connection, wait for slaves to connect, then stop
 * it.
 */
package cn.com.nordeno.yita.heartbeat.spi;

import cn.com.nordeno.yita.heartbeat.HeartbeatException;

public interface HeartbeatMasterConnector extends HeartbeatCommonConnector {
    void startMasterConnection() throws HeartbeatException;

    void waitSlaveConnection() throws HeartbeatException;

    void stopMasterConnection() throws HeartbeatException;
}
