/*
 * Callback run on each polling interval; NOOP is one shared instance whose onPoll does nothing,
 * for callers with no per-poll work.
 */
package cn.com.nordeno.yita.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public interface PollingListener {

	/**
	 * 每隔{@link Configuration#getPollingTimeout()}执行PollingListener
	 * @throws Exception
	 */
	void onPoll() throws Exception;

	PollingListener NOOP = new PollingListener() {
		@Override
		public void onPoll() throws Exception {
			// do nothing
		}
	};
}
