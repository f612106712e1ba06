package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/** Indicates a failure related to parent IPC
 * in an <b>YITA master</b> process.
 * @see ClientParentIPCException
 * @see SlaveParentIPCException
 * @see MasterChildIPCException
 */
@InterfaceAudience.Public
public class MasterParentIPCException extends YitaLoggedException {

    /**
     * Use for failures talking to the parent over IPC; the logger and cause are passed on
     * unchanged to YitaLoggedException.
     */
    public MasterParentIPCException(Logger log,
            String message, Throwable cause) {
        super(log, message, cause);
    }

}
