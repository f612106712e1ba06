/*
 * Exception for workflow construction failures; each constructor forwards its message, cause or
 * both unchanged to YitaRuntimeException.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class WorkflowConstructionException extends YitaRuntimeException {
	@InterfaceAudience.Private
	public WorkflowConstructionException() {
		super();
	}

	@InterfaceAudience.Private
	public WorkflowConstructionException(Throwable t) {
		super(t);
	}

	@InterfaceAudience.Private
	public WorkflowConstructionException(String msg) {
		super(msg);
	}

	@InterfaceAudience.Private
	public WorkflowConstructionException(String msg, Throwable t) {
		super(msg, t);
	}
}
