/*
 * Checked exception that extends YitaServiceException directly and is the parent of
 * InvalidDependencyException; its four constructors pass their arguments straight to the matching
 * superclass constructor.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class InvalidProviderException extends YitaServiceException {

    /**
     * Leaves both the message and the cause null, as the no-argument Exception constructor does.
     */
    @InterfaceAudience.Private
    public InvalidProviderException() {
        super();
    }

    @InterfaceAudience.Private
    public InvalidProviderException(final String message) {
        super(message);
    }

    @InterfaceAudience.Private
    public InvalidProviderException(final Throwable cause) {
        super(cause);
    }

    @InterfaceAudience.Private
    public InvalidProviderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
