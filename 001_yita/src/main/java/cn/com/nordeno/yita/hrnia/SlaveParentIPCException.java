package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/** Indicates a failure related to parent IPC
 * in an <b>YITA slave</b> process.
 * @see ClientParentIPCException
 * @see MasterParentIPCException
 * @see SlaveChildIPCException
 */
@InterfaceAudience.Public
public class SlaveParentIPCException extends YitaLoggedException {
    /**
     * Wraps a failure of IPC with the parent; SlurmSlave uses it when updating the slave count
     * fails.
     */
    public SlaveParentIPCException(Logger log,
            String message, Throwable cause) {
        super(log, message, cause);
    }

    /**
     * Use for a parent IPC error that has no underlying exception.
     */
    public SlaveParentIPCException(Logger log,
            String message) {
        super(log, message);
    }
}
