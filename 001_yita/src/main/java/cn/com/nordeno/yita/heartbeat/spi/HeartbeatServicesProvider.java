/*
 * Pluggable service provider: initialize it with the configuration, then create master or slave
 * heartbeat connectors; either creation may fail with HeartbeatException.
 */
package cn.com.nordeno.yita.heartbeat.spi;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.heartbeat.HeartbeatException;
import cn.com.nordeno.yita.spi.YitaServiceProvider;

public abstract class HeartbeatServicesProvider extends YitaServiceProvider {
    public abstract void initialize(Configuration conf);

    public abstract HeartbeatMasterConnector newMasterConnector() throws HeartbeatException;

    public abstract HeartbeatSlaveConnector newSlaveConnector() throws HeartbeatException;
}
