/*
 * Keeps the configuration, instance id and application name given at construction and passes them
 * to the static MonitoringUtils methods on each call, so callers need not repeat them. Only
 * register uses the application name; unregister identifies the instance by its id alone.
 */
package cn.com.nordeno.yita.monitoring;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.conf.Configuration;

public class ResourceMonitorClient {

	Configuration configuration;
	String instanceId;
	String appName;

	public ResourceMonitorClient(Configuration conf, String instanceId, String appName) {
		this.configuration = conf;
		this.instanceId = instanceId;
		this.appName = appName;
	}

	/**
	 * Registers this application instance through MonitoringUtils
	 */
	public HornRegistrationResponse register(String hostname, int rpcPort, String trackingUrl) throws YitaException {
		return MonitoringUtils.register(configuration, instanceId, appName, hostname, rpcPort, trackingUrl);
	}

	/**
	 * Unregisters this application instance through MonitoringUtils
	 */
	public boolean unregister(AppState status, String trackingMessage, String trackingUrl) throws YitaException {
		return MonitoringUtils.unregister(configuration, instanceId, status, trackingMessage, trackingUrl);
	}
}
