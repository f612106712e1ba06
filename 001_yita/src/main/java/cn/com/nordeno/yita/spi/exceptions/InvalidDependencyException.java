/*
 * Checked exception under InvalidProviderException that carries a message only, so it never wraps
 * a cause.
 */
package cn.com.nordeno.yita.spi.exceptions;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class InvalidDependencyException extends InvalidProviderException {

    @InterfaceAudience.Private
    public InvalidDependencyException(final String message) {
        super(message);
    }
}
