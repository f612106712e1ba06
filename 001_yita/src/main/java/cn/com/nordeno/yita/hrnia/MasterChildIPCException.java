/*
 * Raised by HornMaster when a child process fails, such as totalmem spawning, unreadable or
 * invalid output, or slave spawning; both constructors forward to YitaLoggedException.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

@InterfaceAudience.Public
public class MasterChildIPCException extends YitaLoggedException {
    public MasterChildIPCException(Logger log, String message, Throwable cause)
    {
        super(log, message, cause);
    }
    public MasterChildIPCException(Logger log, String message)
    {
        super(log, message);
    }

}
