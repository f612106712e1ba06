/*
 * Signals a failure communicating with the master child process, such as spawning it or writing to
 * its stdin; every argument passes to YitaLoggedException.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

@InterfaceAudience.Public
public class ClientChildIPCException extends YitaLoggedException {
    public ClientChildIPCException(Logger log, String message, Throwable cause)
    {
        super(log, message, cause);
    }
}
