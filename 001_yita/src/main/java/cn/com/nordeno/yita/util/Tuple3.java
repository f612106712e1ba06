package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * An immutable triple.
 *
 * @param <A> type of the first element
 * @param <B> type of the second element
 * @param <C> type of the third element
 */
@InterfaceAudience.Public
public class Tuple3<A, B, C> {
	public final A t0;
	public final B t1;
	public final C t2;

	public Tuple3(A t0, B t1, C t2) {
		this.t0 = t0;
		this.t1 = t1;
		this.t2 = t2;
	}
}
