package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when a resource is given parameters it cannot be opened with, such as a missing
 * connection URL or driver class.
 */
@InterfaceAudience.Public
public class InvalidResourceException extends RuntimeException {

    public InvalidResourceException(final String message) {
        super(message);
    }

    public InvalidResourceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
