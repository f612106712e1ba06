package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public enum DependencyType {
	/**
	 * Selects which DependencyGraph list is returned; ALL is the union of PUSH and PULL.
	 */
	PUSH, PULL, ALL
}
