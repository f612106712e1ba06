/*
 * Root checked exception extending Exception; InvalidProviderException,
 * ProviderOperationException, ProviderRegistrationException, ServiceConfigurationException and
 * UnresolvedServiceException extend it directly, so one catch of this type covers all of them.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class YitaServiceException extends Exception {

    @InterfaceAudience.Private
    public YitaServiceException() {
        super();
    }

    @InterfaceAudience.Private
    public YitaServiceException(final String message) {
        super(message);
    }

    @InterfaceAudience.Private
    public YitaServiceException(final Throwable cause) {
        super(cause);
    }

    /**
     * Keeps both a message and a chained cause.
     */
    @InterfaceAudience.Private
    public YitaServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
