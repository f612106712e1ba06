/*
 * IllegalArgumentException thrown when a flowlet is not an instance of a bindable's ownable class.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class IllegalFlowletException
    extends IllegalArgumentException
{
  public IllegalFlowletException(String fmt)
  {
    super(fmt);
  }
}
