package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public class AckConfig {
	public static final long DEFAULT_ACK_CONSTRAINT_MS = 30000;
	public static final long DEFAULT_STREAMING_FLUSH_MS = 100;
	
	private long ackConstraintTime;
	private long streamingFlushTime;

	/**
	 * Non-positive arguments fall back to the defaults. For example, setConfig(0, -5) stores 30000
	 * ms and 100 ms.
	 */
	public void setConfig(long ackConstraintTime, long streamingFlushTime) {
		this.ackConstraintTime = ackConstraintTime > 0 ? ackConstraintTime : DEFAULT_ACK_CONSTRAINT_MS;
		this.streamingFlushTime = streamingFlushTime > 0 ? streamingFlushTime : DEFAULT_STREAMING_FLUSH_MS; 
	}

	public final long getStreamingFlushTime() {
		return streamingFlushTime;
	}
	public final long getAckConstraintTime() {
		return ackConstraintTime;
	}

}
