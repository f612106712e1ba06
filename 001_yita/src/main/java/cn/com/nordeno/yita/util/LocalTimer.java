package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.concurrent.TimeUnit;

/**
 * A polled timer: it first expires delayMs after construction, then again each time periodMs has
 * passed since the last time {@link #isExpire()} returned true.
 */
@InterfaceAudience.Private
public final class LocalTimer {
	private final long periodNanos;
	private long deadlineNanos;

	public LocalTimer(long delayMs, long periodMs) {
		this.periodNanos = TimeUnit.MILLISECONDS.toNanos(periodMs);
		this.deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs);
	}

	/**
	 * True when the deadline has passed; the next deadline is then one period from now.
	 */
	public synchronized boolean isExpire() {
		final long now = System.nanoTime();
		if (now - deadlineNanos < 0)
			return false;
		deadlineNanos = now + periodNanos;
		return true;
	}
}
