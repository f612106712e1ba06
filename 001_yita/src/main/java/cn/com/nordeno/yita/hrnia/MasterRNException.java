package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/** Indicates errors in an <b>YITA master's</b> handling of
 * its resource negotiator.
 * 
 * This exception is thrown when the <b>YITA master</b> process
 * throws an internal error while negotiating resources.
 * @see ClientRNException
 */
@InterfaceAudience.Public
public class MasterRNException extends YitaLoggedException {

    /**
     * Wraps a lower-level failure met while negotiating resources, with a message for context.
     */
    public MasterRNException(Logger log, String message, Throwable cause) {
	super(log, message, cause);
    }

    /**
     * Use when the cause alone describes the failure and no extra message is needed.
     */
    public MasterRNException(Logger log, Throwable cause) {
    	super(log, cause);
    }

    /**
     * Use for a negotiation error that has no underlying exception.
     */
    public MasterRNException(Logger log, String message) {
        super(log, message);
    }
}
