package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public enum AllocationType {
	MASTER, SLAVE;

	/**
	 * SLAVE is returned whenever a default allocation is asked for.
	 */
	public static AllocationType getDefault() {
		return AllocationType.SLAVE;
	}
}
