package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.Serializable;

/**
 * 空引用: the single value used where a key or value carries no data.
 * <p>
 * Its hash code is a constant, so every JVM sends it to the same key-hash partition.
 */
@InterfaceAudience.Public
public final class NullReference implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final NullReference INSTANCE = new NullReference();

	private NullReference() {
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NullReference;
	}

	/**
	 * Java serialization gives back the shared instance.
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
