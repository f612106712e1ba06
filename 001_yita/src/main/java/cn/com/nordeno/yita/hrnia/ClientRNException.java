/*
 * Exception with two constructors, with or without a cause, both forwarding the logger and message
 * directly to the matching YitaLoggedException constructor.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

@InterfaceAudience.Public
public class ClientRNException extends YitaLoggedException {
    public ClientRNException(Logger log, String message, Throwable cause)
    {
        super(log, message, cause);
    }
    public ClientRNException(Logger log, String message)
    {
        super(log, message);
    }
}
