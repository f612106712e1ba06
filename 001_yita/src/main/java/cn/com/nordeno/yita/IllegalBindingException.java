/*
 * Runtime exception Flowlet throws when binding finds no default slot or port.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class IllegalBindingException
    extends YitaRuntimeException
{
  public IllegalBindingException(String fmt)
  {
    super(fmt);
  }
}
