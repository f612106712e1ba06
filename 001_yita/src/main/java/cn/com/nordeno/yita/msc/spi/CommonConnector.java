/*
 * Declares the operations that master and slave connectors share. They publish the master host,
 * slave count and slave hosts, exchange allocation payloads by integer key, flag slave exceptions
 * and graceful shutdown, and meet at named synchronization points. Methods that take a
 * PollingListener pass it on so the caller's onPoll work runs while the implementation polls.
 * Every method may throw any Exception.
 */
package cn.com.nordeno.yita.msc.spi;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;

import java.nio.ByteBuffer;

@InterfaceAudience.Private
public interface CommonConnector {

	String getMasterHost() throws Exception;
	
	void setMasterHost(String host) throws Exception;

	void setSlaveCount(int slaveCount) throws Exception;

	int getSlaveCount(PollingListener listener) throws Exception;

	void setSlaveHost(int slaveId, String host) throws Exception;

	String[] getSlaveHosts() throws Exception;

	void setAllocationData(int key, ByteBuffer payload) throws Exception;

	ByteBuffer getAllocationData(int key) throws Exception;

	boolean notifySlaveExceptionThrown(int slaveId) throws Exception;

	boolean isSlaveExceptionThrown(int slaveId) throws Exception;

	void notifyGracefulShutdownRequested(int masterId) throws Exception;

	boolean isGracefulShutdownRequested(int slaveId) throws Exception;

	void synchronize(int key, int slaveId, String name) throws Exception;

	void waitCurrentJobTermination(int key, int slaveId, PollingListener listener) throws Exception;

}
