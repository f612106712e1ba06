/*
 * Marker WorkflowConstructionException subtype that adds no members of its own.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class TooManyFlowletsException extends WorkflowConstructionException {
}
