/*
 * Validation failure thrown when workflow validation finds a cycle; both constructors forward to
 * ValidationException.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class WorkflowCycleException extends ValidationException {
	@InterfaceAudience.Private
	public WorkflowCycleException() {
		super();
	}

	@InterfaceAudience.Private
	public WorkflowCycleException(String msg) {
		super(msg);
	}
}
