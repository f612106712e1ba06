/*
 * Partition-level source of raw records of type T, taking one fragment through begin, read and
 * end, with key lookups through getValue and getFragmentForKey.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public interface PartitionReader<T, K, V> {
    void begin(FragmentInfo fragment) throws IOException;

    int read(T value) throws IOException;

    void end() throws IOException;

    void close() throws IOException;

    int getValue(T k, K value) throws IOException;

    FragmentInfo getFragmentForKey(K key);
}
