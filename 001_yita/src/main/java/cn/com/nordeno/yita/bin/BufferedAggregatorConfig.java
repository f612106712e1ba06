/*
 * Holds a buffer size and a flush interval, taken from explicit values, from a Configuration under
 * two option names the caller supplies, or from the static defaults. Every constructor ends in the
 * two-argument one, which rejects a size of zero or less and an interval below -1.
 */
package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public abstract class BufferedAggregatorConfig {

	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	public static int DEFAULT_BUFFER_SIZE = 10 * 1024 * 1024;

	public static int DEFAULT_FLUSH_INTERVAL = -1;

	int bufferSize;

	int flushInterval;
	
	public BufferedAggregatorConfig(){
		this(DEFAULT_BUFFER_SIZE, DEFAULT_FLUSH_INTERVAL);
	}

	@InterfaceAudience.Private
	public BufferedAggregatorConfig(Configuration conf, String bufferSizeOption, String flushIntervalOption) {
		// A null conf gives both defaults, and an option missing from conf falls back to its own
		// default.
		this(conf != null ? conf.getInt(bufferSizeOption, DEFAULT_BUFFER_SIZE) : DEFAULT_BUFFER_SIZE,
				conf != null ? conf.getInt(flushIntervalOption, DEFAULT_FLUSH_INTERVAL) : DEFAULT_FLUSH_INTERVAL);
	}

	public BufferedAggregatorConfig(int bufferSize) {
		this(bufferSize, DEFAULT_FLUSH_INTERVAL);
	}

	public BufferedAggregatorConfig(int bufferSize, int flushInterval) {
		if (bufferSize <= 0)
			throw new IllegalArgumentException();

		this.bufferSize = bufferSize;
		
		if(flushInterval < -1)
			throw new IllegalArgumentException();
		
		this.flushInterval = flushInterval;
	}

	public final int getBufferSize() {
		return bufferSize;
	}
	
	public final int getFlushInterval() {
		return flushInterval;
	}

}
