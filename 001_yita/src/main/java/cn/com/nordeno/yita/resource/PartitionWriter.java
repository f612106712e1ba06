/*
 * Low-level sink that writes values of type T for one partition, between begin and close.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public interface PartitionWriter<T, K, V> {
    void begin() throws IOException;

    int write(T v) throws IOException;

    @InterfaceAudience.Private
    void close() throws IOException;
}
