package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * An immutable pair.
 *
 * @param <A> type of the first element
 * @param <B> type of the second element
 */
@InterfaceAudience.Public
public class Tuple2<A, B> {
	public final A t0;
	public final B t1;

	public Tuple2(A t0, B t1) {
		this.t0 = t0;
		this.t1 = t1;
	}
}
