/*
 * Checked exception that extends YitaServiceException directly and is the parent of
 * ProviderStartupException and ProviderCallbackException; catching it therefore covers both of
 * those failure kinds as well as its own.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class ProviderOperationException extends YitaServiceException {

    /**
     * Leaves both the message and the cause null.
     */
    @InterfaceAudience.Private
    public ProviderOperationException() {
        super();
    }

    @InterfaceAudience.Private
    public ProviderOperationException(final String message) {
        super(message);
    }

    @InterfaceAudience.Private
    public ProviderOperationException(final Throwable cause) {
        super(cause);
    }

    @InterfaceAudience.Private
    public ProviderOperationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
