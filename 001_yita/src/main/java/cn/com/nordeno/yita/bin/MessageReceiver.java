package cn.com.nordeno.yita.bin;

import java.io.IOException;

/**
 * Receives one message of the given type from slave sourceSlaveId for partition destPartitionId of
 * flowlet destFlowletId.
 */
public interface MessageReceiver {

	public void receiveMessage(int messageType, byte[] data, int destFlowletId, int destPartitionId, int sourceSlaveId) throws IOException;

}
