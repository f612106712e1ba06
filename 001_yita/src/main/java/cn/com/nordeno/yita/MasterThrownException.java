/*
 * Public exception type that passes a logger and a cause to YitaLoggedException; only its
 * constructor is marked private audience.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

@InterfaceAudience.Public
public class MasterThrownException extends YitaLoggedException
{
    @InterfaceAudience.Private
    public MasterThrownException(Logger log, Throwable cause)
    {
        super(log, cause);
    }
}
