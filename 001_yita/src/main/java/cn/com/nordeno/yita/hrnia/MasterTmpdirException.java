package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/** Indicates an error related to temporary directory in an
 * <b>YITA master</b> process.
 * @see ClientRNException
 * @see MasterChildIPCException
 * @see SlaveTmpdirException
 */
@InterfaceAudience.Public
public class MasterTmpdirException extends YitaLoggedException {

    /**
     * Wraps a lower-level failure, such as an I/O error, on the master's temporary directory.
     */
    public MasterTmpdirException(Logger log,
            String message, Throwable cause) {
        super(log, message, cause);
    }

    /**
     * Use for a temporary directory error detected without an underlying exception.
     */
    public MasterTmpdirException(Logger log, String message) {
        super(log, message);
    }

}
