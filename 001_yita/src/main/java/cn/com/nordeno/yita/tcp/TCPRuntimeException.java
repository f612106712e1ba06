package cn.com.nordeno.yita.tcp;

import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when a system error occurs in the Yita socket library.
 *
 */
@InterfaceAudience.Private
public class TCPRuntimeException extends YitaRuntimeException {
    /**
     * Unchecked counterpart of TCPException. Each constructor passes its arguments unchanged to
     * YitaRuntimeException.
     */
    public TCPRuntimeException(final String message) { super(message); }

    public TCPRuntimeException(final Throwable cause) {
        super(cause);
    }

    public TCPRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
