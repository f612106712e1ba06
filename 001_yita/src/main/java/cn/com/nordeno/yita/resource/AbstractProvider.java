package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.List;

/**
 * This class is often extended by subclass and provides a default skeletal implementation of the {@link Provider}
 * interface, to minimize effort required to implement this interface.
 */
@InterfaceAudience.Public
public abstract class AbstractProvider implements Provider {

    /**
     * Empty defaults for all three hooks, so subclasses override only the lifecycle steps they
     * need.
     */
    @InterfaceAudience.Private
    @Override
    public void initialize(Flowlet flowlet) { }

    @InterfaceAudience.Private
    @Override
    public void prepare(Flowlet flowlet, List<Partition> partitions) { }

    @InterfaceAudience.Private
    @Override
    public void cleanup() { }

}
