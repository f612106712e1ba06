/*
 * Exception type marking a throw from the master runtime; it passes the logger and the cause to
 * YitaLoggedException, and its constructor is marked for internal use.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/**
 * Thrown when the master runtime throws.
 */
@InterfaceAudience.Public
public class MasterRuntimeThrownException extends YitaLoggedException
{
    @InterfaceAudience.Private
    public MasterRuntimeThrownException(Logger log, Throwable cause)
    {
        super(log, cause);
    }
}
