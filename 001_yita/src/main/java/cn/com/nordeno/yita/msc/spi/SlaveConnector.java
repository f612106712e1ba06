/*
 * Adds the slave side to the shared connector: telling the master it is ready and waiting for the
 * other slaves, then reading the SlaveInstruction posted under a key.
 */
package cn.com.nordeno.yita.msc.spi;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;

@InterfaceAudience.Private
public interface SlaveConnector extends CommonConnector {

	void notifyMasterAndWaitSlavesReady(int slaveId, PollingListener listener) throws Exception;

	SlaveInstruction getSlaveInstruction(int slaveId, int key, PollingListener listener) throws Exception;

}
