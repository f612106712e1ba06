/*
 * Carries the cause of the master runtime's death, passing the caller's logger and that cause to
 * YitaLoggedException.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/**
 * Thrown when the master runtime dies
 */
@InterfaceAudience.Public
public class MasterRuntimeDeathException
    extends YitaLoggedException
{
    @InterfaceAudience.Private
    public MasterRuntimeDeathException(Logger log, Throwable cause)
    {
        super(log, cause);
    }
}
