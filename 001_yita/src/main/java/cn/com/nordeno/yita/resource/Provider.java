/*
 * Lifecycle hooks shared by all providers; AbstractProvider implements all three as empty methods,
 * so subclasses override only the ones they need.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.List;

/**
 * Interface that all Providers have to implement.
 */
@InterfaceAudience.Public
public interface Provider {

    @InterfaceAudience.Private
    void initialize(Flowlet flowlet);

    @InterfaceAudience.Private
    void prepare(Flowlet flowlet, List<Partition> partitions);

    @InterfaceAudience.Private
    void cleanup();

}
