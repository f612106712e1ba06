/*
 * Exception for failed host lookups, built from a logger, a message format and a cause.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

@InterfaceAudience.Public
public class HostLookupException
    extends YitaLoggedException
{
  @InterfaceAudience.Private
  public HostLookupException(Logger log, String fmt, Throwable cause)
  {
    super(log, fmt, cause);
  }
}
