/*
 * Checked exception that sits under ProviderStartupException, so handlers for startup or operation
 * failures also catch it; it takes either a message or a cause.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class DependencyInjectionException extends ProviderStartupException {

    @InterfaceAudience.Private
    public DependencyInjectionException(final String message) {
        super(message);
    }

    @InterfaceAudience.Private
    public DependencyInjectionException(final Throwable cause) {
        super(cause);
    }
}
