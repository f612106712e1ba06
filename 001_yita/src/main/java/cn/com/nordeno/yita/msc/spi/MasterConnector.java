/*
 * Adds master-only steps to the shared connector: initializing, issuing job IDs, waiting for
 * slaves to be ready, posting a SlaveInstruction for one slave under a key, and cleaning up for
 * one slave or for all.
 */
package cn.com.nordeno.yita.msc.spi;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;

@InterfaceAudience.Private
public interface MasterConnector extends CommonConnector {

	void initialize() throws Exception;

	int getAndIncrementNextJobID() throws Exception;

	int getNextJobID() throws Exception;

	void waitSlavesReady(int slaveId, PollingListener listener) throws Exception;

	void setSlaveInstruction(int slaveId, int key, SlaveInstruction instruction, PollingListener listener) throws Exception;

	void cleanup(int slaveId) throws Exception;

	void cleanup() throws Exception;

}
