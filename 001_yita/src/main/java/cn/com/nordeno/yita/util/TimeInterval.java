package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.concurrent.TimeUnit;

/**
 * An immutable length of time: a count in a given unit.
 */
@InterfaceAudience.Public
public final class TimeInterval {
	private final long value;
	private final TimeUnit timeUnit;

	public TimeInterval(long value, TimeUnit timeUnit) {
		if (timeUnit == null)
			throw new NullPointerException();
		this.value = value;
		this.timeUnit = timeUnit;
	}

	public static TimeInterval milliSeconds(long value) {
		return new TimeInterval(value, TimeUnit.MILLISECONDS);
	}

	public static TimeInterval seconds(long value) {
		return new TimeInterval(value, TimeUnit.SECONDS);
	}

	/**
	 * The count, in {@link #timeUnit()}.
	 */
	public long value() {
		return value;
	}

	public TimeUnit timeUnit() {
		return timeUnit;
	}

	/**
	 * The interval in nanoseconds, saturating at Long.MAX_VALUE.
	 */
	public long valueNanos() {
		return timeUnit.toNanos(value);
	}

	@Override
	public String toString() {
		return value + " " + timeUnit;
	}
}
