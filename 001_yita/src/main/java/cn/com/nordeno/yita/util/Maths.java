package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Floating-point comparisons with a tolerance.
 */
@InterfaceAudience.Private
public final class Maths {
	/**
	 * Tolerance of {@link #isEquivalent(double, double)}, relative to the larger magnitude once
	 * that exceeds 1.
	 */
	public static final double EPSILON = 1e-9;

	private Maths() {
	}

	/**
	 * Compares a and b, treating values no more than eps apart as equal.
	 *
	 * @return 0 when |a - b| <= eps, otherwise a negative number if a < b and a positive one if a > b
	 */
	public static int compare(double a, double b, double eps) {
		if (Math.abs(a - b) <= eps)
			return 0;
		return Double.compare(a, b);
	}

	/**
	 * True when a and b differ only by rounding error.
	 */
	public static boolean isEquivalent(double a, double b) {
		final double scale = Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
		return compare(a, b, EPSILON * scale) == 0;
	}
}
