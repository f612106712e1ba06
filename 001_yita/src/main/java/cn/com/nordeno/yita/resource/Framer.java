package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Collection;

/**
 * Splits an input into fragments of work.
 */
@InterfaceAudience.Public
public interface Framer<T> {

    /**
     * The returned collection has the element type that ReaderProvider.allocateFragments and
     * DefaultFragmentAllocator accept.
     */
    Collection<? extends FragmentInfo> getFragments(T input, RecordReader<T, ?, ?> recordReader);

    /**
     * Checks whether the data store produced by this Framer is compatible with the provided ReaderProvider.
     *
     * @param provider the provider to compare
     * @return true if this Framer and the provide ReaderProvider are compatible, and false otherwise.
     */
    boolean isCompatibleProvider(T provider);

    /**
     * Returns the implementation of the FragmentInfo to be used by this Framer.
     *
     * @return the FragmentInfo subclass
     */
    Class<? extends FragmentInfo> getFragmentInfoClass();
}
