/*
 * Checked exception that extends YitaServiceException directly; its four constructors mirror the
 * root class and add no state of their own.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class UnresolvedServiceException extends YitaServiceException {

    @InterfaceAudience.Private
    public UnresolvedServiceException() {
        super();
    }

    /**
     * Carries only a message and leaves getCause null.
     */
    @InterfaceAudience.Private
    public UnresolvedServiceException(final String message) {
        super(message);
    }

    /**
     * Wraps another throwable, so the original stack trace stays reachable through getCause.
     */
    @InterfaceAudience.Private
    public UnresolvedServiceException(final Throwable cause) {
        super(cause);
    }

    @InterfaceAudience.Private
    public UnresolvedServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
