package cn.com.nordeno.yita.bin;

import java.io.IOException;

/**
 * Receives one message of the given type from srcId for destId, with the length passed separately
 * from the array.
 */
public interface MessageReceiver {

	public void receiveMessage(int type, byte[] messageData, int destId, int length, int srcId) throws IOException;

}
