/*
 * Checked exception that extends YitaServiceException directly; it offers the same four
 * constructor forms as the root class, each passing its arguments straight to the matching super
 * constructor.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class ServiceConfigurationException extends YitaServiceException {

    /**
     * Leaves the message and cause null, so getMessage returns null.
     */
    @InterfaceAudience.Private
    public ServiceConfigurationException() {
        super();
    }

    @InterfaceAudience.Private
    public ServiceConfigurationException(final String message) {
        super(message);
    }

    /**
     * The message is taken from the cause by Exception's own constructor.
     */
    @InterfaceAudience.Private
    public ServiceConfigurationException(final Throwable cause) {
        super(cause);
    }

    @InterfaceAudience.Private
    public ServiceConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
