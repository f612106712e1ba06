/*
 * Checked exception under ProviderOperationException, so a catch for operation failures also
 * handles it; it has no no-argument form and always carries a message, a cause or both.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class ProviderCallbackException extends ProviderOperationException {

    @InterfaceAudience.Private
    public ProviderCallbackException(final String message) {
        super(message);
    }

    @InterfaceAudience.Private
    public ProviderCallbackException(final Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the message and also chains the cause, so getCause returns the wrapped throwable.
     */
    @InterfaceAudience.Private
    public ProviderCallbackException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
