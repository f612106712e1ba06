package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when executing a workflow with no flowlets
 */
@InterfaceAudience.Public
public class EmptyWorkflowException extends ValidationException {
}
