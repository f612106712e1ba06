/*
 * Supplies fixed defaults for the master–slave coordination layer: a 500 ms polling interval and
 * the list of required synchronization names. Each getter returns a static constant, so every
 * instance reports the same values.
 */
package cn.com.nordeno.yita.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.sync.SyncPhase;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@InterfaceAudience.Private
public class Configuration {

	/**
	 * ms间隔时间，表示polling检索关键信息的最小间隔
	 */
	public static final long	DEFAULT_POLLING_TIMEOUT = 500L;

	/**
	 * 不用修改
	 */
	public static final TimeUnit	DEFAULT_POLLING_TIMEUNIT = TimeUnit.MILLISECONDS;

	/**
	 * A read-only list view: size and get read SyncPhase.values() on each call, so entries follow
	 * the enum's declared order, and add or set throw UnsupportedOperationException.
	 */
	public static final List<String>	DEFAULT_REQUIRED_SYNCHRONIZATIONS = new AbstractList<String>() {

		/**
		 * 获取指定下标的同步名称
		 */
		public String getSynchronizationName(final int index) {
			// An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
			return SyncPhase.values()[index].getName();
		}

		@Override
		public int size() {
			return SyncPhase.values().length;
		}

		@Override
		public String get(final int index) {
			return getSynchronizationName(index);
		}
	};

	/**
	 * 获取同步名称列表
	 */
	public List<String> getRequiredSynchronizations () {
		return DEFAULT_REQUIRED_SYNCHRONIZATIONS;
	}

	public TimeUnit getPollingTimeUnit () {
		return DEFAULT_POLLING_TIMEUNIT;
	}

	public long getPollingTimeout () {
		return DEFAULT_POLLING_TIMEOUT;
	}

}
