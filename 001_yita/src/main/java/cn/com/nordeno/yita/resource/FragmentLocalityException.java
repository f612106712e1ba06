/*
 * Unchecked exception for allocation failures tied to locality; since it extends
 * FragmentAllocationException, a handler for that type catches it too.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public class FragmentLocalityException extends FragmentAllocationException {

    /**
     * Each constructor only passes its arguments on to the matching superclass constructor.
     */
    public FragmentLocalityException() {
        super();
    }

    public FragmentLocalityException(final String message) {
        super(message);
    }

    public FragmentLocalityException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public FragmentLocalityException(final Throwable cause) {
        super(cause);
    }
}
