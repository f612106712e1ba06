package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * A DedicatedFlow instance encapsulates a reference to a PushPort and provides a way to push 
 * key-value pairs through it.
 */
@InterfaceAudience.Public
public interface DedicatedFlow<K, V> extends YITAContext {
	PushPort<K, V> getPort();

	/**
	 * Pushes a key-value pair through the port of this flow.
	 */
	void push(K key, V value) throws IOException;
	
	/**
	 * Internal hook that sets the route's path id, ack time and streaming buffer time in
	 * milliseconds.
	 */
	@InterfaceAudience.Private
	void setStreamingRoute(int pathId, long ackTimeMillis, long streamingBufferTimeMillis);
}
