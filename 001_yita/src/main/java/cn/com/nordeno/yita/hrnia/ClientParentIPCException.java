/*
 * Exception type carrying a logger, message and cause, each passed unchanged to the
 * YitaLoggedException constructor, with no further behaviour of its own.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

@InterfaceAudience.Public
public class ClientParentIPCException extends YitaLoggedException {
    public ClientParentIPCException(Logger log, String message, Throwable cause)
    {
        super(log, message, cause);
    }
}
