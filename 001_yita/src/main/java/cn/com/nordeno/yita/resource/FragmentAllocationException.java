package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Exception type that is thrown when the fragments of work cannot be properly
 * allocated to all partitions of a flow.
 */
@InterfaceAudience.Private
public class FragmentAllocationException extends RuntimeException {

    /**
     * Unchecked, so allocation failures propagate without being declared; the four constructors
     * mirror those of RuntimeException.
     */
    public FragmentAllocationException() {
        super();
    }

    public FragmentAllocationException(final String message) {
        super(message);
    }

    public FragmentAllocationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public FragmentAllocationException(final Throwable cause) {
        super(cause);
    }
}
