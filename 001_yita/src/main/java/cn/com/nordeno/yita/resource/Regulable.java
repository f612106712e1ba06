package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Control the physical size of the fragment
 *
 */
@InterfaceAudience.Private
public interface Regulable {

    /**
     * Each getter has a setter, so implementations hold both values as mutable state.
     */
    long getFragmentSize();
    void setFragmentSize(long fragmentSize);

    double getFragmentSlop();
    void setFragmentSlop(double fragmentSlop);

}
