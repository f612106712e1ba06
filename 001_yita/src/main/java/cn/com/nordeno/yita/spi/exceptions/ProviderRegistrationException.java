/*
 * Checked exception that extends YitaServiceException directly; unlike several of its siblings it
 * has no no-argument constructor, so every instance carries a message, a cause or both.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class ProviderRegistrationException extends YitaServiceException {

    @InterfaceAudience.Private
    public ProviderRegistrationException(final String message) {
        super(message);
    }

    /**
     * When built from a cause alone, the message is derived from that cause by Exception's own
     * constructor.
     */
    @InterfaceAudience.Private
    public ProviderRegistrationException(final Throwable cause) {
        super(cause);
    }

    @InterfaceAudience.Private
    public ProviderRegistrationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
