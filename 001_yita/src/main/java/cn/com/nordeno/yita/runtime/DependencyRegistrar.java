package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DependencyType;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * This interface is implemented by objects that accept declared dependencies on flowlets.
 */
@InterfaceAudience.Private
public interface DependencyRegistrar
{
    /**
     * Adds a dependency from the provided flowlet.
     * @param node the flowlet on which the appropriate flowlets depend
     * @param type the type of dependency
     * @see DependencyType
     */
    void addDependency(FlowletRuntime node, DependencyType type);
}
