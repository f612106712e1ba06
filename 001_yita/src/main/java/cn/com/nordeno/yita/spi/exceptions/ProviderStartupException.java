/*
 * Checked exception under ProviderOperationException and the parent of
 * DependencyInjectionException; each constructor requires a message, a cause or both, and passes
 * them on unchanged.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class ProviderStartupException extends ProviderOperationException {

    @InterfaceAudience.Private
    public ProviderStartupException(final String message) {
        super(message);
    }

    @InterfaceAudience.Private
    public ProviderStartupException(final Throwable cause) {
        super(cause);
    }

    @InterfaceAudience.Private
    public ProviderStartupException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
