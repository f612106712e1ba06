package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/** Indicates an error related to temporary directory in an
 * <b>YITA slave</b> process.
 * @see ClientRNException
 * @see SlaveChildIPCException
 * @see MasterTmpdirException
 */
@InterfaceAudience.Public
public class SlaveTmpdirException extends YitaLoggedException {

    /**
     * Wraps a lower-level failure on the slave's temporary directory; only a message-and-cause
     * form exists.
     */
    public SlaveTmpdirException(Logger log,
            String message, Throwable cause) {
        super(log, message, cause);
    }

}
