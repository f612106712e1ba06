package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * A FragmentInfo represents a collection of records that a {@link ReaderProvider} will operate on.
 */
@InterfaceAudience.Public
public interface FragmentInfo {}
